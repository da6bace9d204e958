/*
 * Writes the base URL from resources into the "SomeData" preferences, then fills the main
 * ViewPager with three fragments whose order matches TITLES.
 */
package com.eltevo.quzhiapp.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.eltevo.quzhiapp.R;
import com.eltevo.quzhiapp.main.mainfragment.detection.DetectionFragment;
import com.eltevo.quzhiapp.main.mainfragment.featured.FeaturedFragment;
import com.eltevo.quzhiapp.main.mainfragment.uptodate.NewFrgment;
import com.eltevo.quzhiapp.welcome.SPData;

/**
 * The start: stores the server's base URL, then shows the featured, collections and new lists as
 * pages.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Its length sets the page count, and index i titles the page that getItem builds for position
     * i.
     */
    private static final String[] TITLES = {"精选", "合集", "最新"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate: fragments restored there read "CentUrl" in their onCreate.
        new SPData(getApplicationContext(), "SomeData").putString("CentUrl", getString(R.string.cent_url));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.main_pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that position, so restored fragments are reused rather than built again.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new FeaturedFragment();
                }
                // Any position other than 0 and 1 gives NewFrgment; with a count of 3, only
                // position 2 gets here.
                return position == 1 ? new DetectionFragment() : new NewFrgment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The pager asks only for positions below getCount, so the index stays inside
                // TITLES.
                return TITLES[position];
            }
        });
    }
}
