/*
 * Shows one collection's quizzes as a paged list with pull-to-refresh, and opens a tapped quiz in
 * WebDetailed. The base url, collection id and title come from the launching Intent. reload builds
 * a page request from current and runs it through NetClient on a NetThreadPoll. Results arrive in
 * onRefresh(Object), which flattens each JSON object into detectionchildArray, the list the
 * FragmentAdapter shares, and then notifies the adapter. A pull resets current to 0 so that page
 * replaces the list, scrolling to the end moves current on by 10, and onFailed moves it back to
 * match the rows shown.
 */
package com.eltevo.quzhiapp.main.mainfragment.detection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.eltevo.quzhiapp.NetClient.INetClient;
import com.eltevo.quzhiapp.NetClient.NetClient;
import com.eltevo.quzhiapp.NetClient.NetThreadPoll;
import com.eltevo.quzhiapp.R;
import com.eltevo.quzhiapp.main.mainfragment.FragmentAdapter;
import com.eltevo.quzhiapp.main.mainfragment.ItemOnTouchListener;
import com.eltevo.quzhiapp.main.mainfragment.SpaceItemDecoration;
import com.eltevo.quzhiapp.main.webview.WebDetailed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectionChildActivity extends AppCompatActivity implements INetClient {

    private Toolbar toolbar;
    private RecyclerView deteChildRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FragmentAdapter adapter;
    private NetClient netClient;
    private NetThreadPoll netThreadPoll;
    private LinearLayoutManager layoutManager;

    private ArrayList<HashMap<String, String>> detectionchildArray;
    private JSONArray jsonArray;

    private Intent intent;
    private String url;
    private String addUrl = "/api/plaza/quizes/coll/";
    private String id;
    /**
     * Offset of the page last asked for; pages are 10 rows, and 0 means the next result replaces
     * the list.
     */
    private long current = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detection_child);

        toolbar = findViewById(R.id.detection_child_bar);

        intent = getIntent();

        url = intent.getStringExtra("url");

        id = intent.getStringExtra("id");


        toolbar.setTitle(intent.getStringExtra("detetitle"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        detectionchildArray = new ArrayList<HashMap<String, String>>();
        adapter = new FragmentAdapter(this, detectionchildArray, FragmentAdapter.Type.ITEM_TYPE_FEATURED_CHILD);
        deteChildRecyclerView = findViewById(R.id.detection_child_rview);
        layoutManager = new LinearLayoutManager(DetectionChildActivity.this);
        deteChildRecyclerView.setLayoutManager(layoutManager);
        deteChildRecyclerView.addItemDecoration(new SpaceItemDecoration(4));
        deteChildRecyclerView.addOnItemTouchListener(new ItemOnTouchListener(deteChildRecyclerView, onItemClick));
        deteChildRecyclerView.setHasFixedSize(true);
        deteChildRecyclerView.setAdapter(adapter);
        netClient = new NetClient(this);


        Log.e("appdev","inside DetectionChildActivity");



        // Ads are set up and loaded once, when the activity is created; refreshing the list does
        // not reload them.
        MobileAds.initialize(this, getString(R.string.key_list));

        AdView mAdView = findViewById(R.id.childAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        deteChildRecyclerView.setOnScrollListener(mScrollListener);

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        reload();
    }

    private void reload() {
        // A null or empty url extra means no request is ever sent.
        if (!TextUtils.isEmpty(url)) {

            // Example: current 20 gives url + "/api/plaza/quizes/coll/" + id + "/recent/20/30".
            String newUrl = url + addUrl + id + "/recent/" + current + "/" + (current + 10);

            Log.e("appdev", "newUrl: " + newUrl);
            // The url must be set on the shared netClient before a new NetThreadPoll runs it.
            netClient.setUrl(newUrl);
            netThreadPoll = new NetThreadPoll(netClient);
            netThreadPoll.Run();
        }
    }

    private ItemOnTouchListener.OnItemClick onItemClick = new ItemOnTouchListener.OnItemClick() {
        @Override
        public void viewHolder(RecyclerView.ViewHolder viewHolder) {

            Intent intent = new Intent();

            // The holder's adapter position indexes the same list the adapter bound from; quiz_url
            // and title_pub go to WebDetailed as url and title.
            intent.putExtra("url", detectionchildArray.get(viewHolder.getAdapterPosition()).get("quiz_url"));

            intent.putExtra("title", detectionchildArray.get(viewHolder.getAdapterPosition()).get("title_pub"));

            intent.setClass(DetectionChildActivity.this, WebDetailed.class);

            startActivity(intent);

        }

    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Back to the first page, so onRefresh(Object) clears the list before adding the new
            // rows.
            current = 0;
            reload();
        }
    };

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Load the next page once the list is scrolled down to its end and the page asked for
            // last has come in full
            if (dy > 0) {
                // Example: with current 0 and 10 rows, reaching the bottom sets current to 10 and
                // asks for rows 10 to 20. If that page brings 7 rows, size 17 never equals 20, so
                // paging stops. While a request is pending the size lags current + 10, so more
                // scrolling does not ask twice.
                if (!recyclerView.canScrollVertically(1) && detectionchildArray.size() == current + 10) {
                    current = current + 10;
                    reload();
                }
                return;
            }
        }
    };


    @Override
    public void onLoad(Object obj) {

    }

    @Override
    public void onRefresh(Object obj) {

        // A first load or a pull: the old rows are dropped so this page replaces them, and the
        // spinner is stopped on the UI thread.
        if (current == 0){
            Log.e("appdev","onRefresh... current="+current);
            detectionchildArray.clear();
            if (mSwipeRefreshLayout.isRefreshing()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }

        jsonArray = (JSONArray) obj;

        try {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Iterator<String> iterator = jsonObject.keys();

                HashMap<String, String> hashMap = new HashMap<String, String>();

                while (iterator.hasNext()) {

                    String key = iterator.next();

                    // Every value is stored as a string, which is why the adapter parses takenum
                    // back into an integer.
                    String value = jsonObject.getString(key);

                    hashMap.put(key, value);

                }

                detectionchildArray.add(hashMap);

            }

        } catch (JSONException e) {
            // Rows parsed before the bad entry stay in the list and the rest of the page is
            // dropped; the adapter is still notified below.
            e.printStackTrace();
        }

        // The adapter is notified through mHandler at once, so no layout or scroll meets the
        // changed rows before it knows of them.
        mHandler.dispatchMessage(mHandler.obtainMessage(0));
    }

    /**
     * Example: with current 20 and 20 rows shown, current becomes 10, so the next scroll to the
     * end (20 == 10 + 10) sets it back to 20 and asks for rows 20 to 30 again.
     */
    @Override
    public void onFailed(String msg) {

        // Paging goes on from the rows shown, so the failed page is asked for again.
        current = Math.max(0, detectionchildArray.size() - 10);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Built with no Looper argument on the activity's thread. Message 0 is the only one acted on;
     * returning false lets Handler's own handleMessage run, which does nothing for a plain
     * Handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                adapter.notifyDataSetChanged();
            }

            return false;
        }
    });
}
