/*
 * Shows a list fetched from the server's digest address in pages of ten. Each JSON object is
 * stored as one map of strings in featuredAryData, the list the adapter was built over. reload()
 * asks for the page starting at offset current through a NetClient run by a new NetThreadPoll, and
 * the answer comes back in onRefresh, or in onFailed when the request fails. Pulling to refresh
 * resets current to zero so the answer replaces the rows, and reaching the bottom adds ten so the
 * answer is appended. Tapping a row opens WebDetailed on that row's quiz_url.
 */
package com.eltevo.quzhiapp.main.mainfragment.featured;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltevo.quzhiapp.NetClient.INetClient;
import com.eltevo.quzhiapp.NetClient.NetClient;
import com.eltevo.quzhiapp.NetClient.NetThreadPoll;
import com.eltevo.quzhiapp.R;
import com.eltevo.quzhiapp.main.mainfragment.FragmentAdapter;
import com.eltevo.quzhiapp.main.mainfragment.ItemOnTouchListener;
import com.eltevo.quzhiapp.main.mainfragment.SpaceItemDecoration;
import com.eltevo.quzhiapp.main.webview.WebDetailed;
import com.eltevo.quzhiapp.welcome.SPData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment extends Fragment implements INetClient{
    private RecyclerView featureRecyclerView;
    private FragmentAdapter adapter;
    private LinearLayoutManager layoutManager;
    private JSONArray jsonArray;
    private String url;
    private String addUrl="/api/plaza/quizes/all/0/digest/";
    /**
     * One map per JSON object, in the order received, with all values kept as strings. The adapter
     * holds this same object, so rows are cleared and added in place.
     */
    private ArrayList<HashMap<String,String>> featuredAryData;
    private SPData spData;
    private NetClient netClient;
    private NetThreadPoll netThreadPoll;
    /**
     * Start offset of the most recent page request; zero makes the next answer clear the list
     * before filling it.
     */
    private long current=0;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    private SwipeRefreshLayout.OnRefreshListener  mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // With the offset at zero, onRefresh replaces the current rows with the fresh first
            // page.
            current = 0;
            reload();
        }
    };

    // Loads the next page once the list is scrolled to the bottom
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only a downward scroll that reaches the bottom advances the offset, and only once the
            // page asked for last has come in full; then it asks for one more page of ten.
            if( dy>0 && !recyclerView.canScrollVertically(1) && featuredAryData.size() == current + 10){
                // Example: when current is 10 and twenty rows are shown, current becomes 20 and
                // the request covers 20 to 30. After a short page the sizes no longer match, and
                // scrolling asks for nothing more.
                current = current + 10;
                reload();
            }
        }
    };
    private ItemOnTouchListener.OnItemClick onItemClick = new ItemOnTouchListener.OnItemClick() {
        @Override
        public void viewHolder(RecyclerView.ViewHolder viewHolder) {
            Intent intent = new Intent();
            // The row's quiz_url and title_pub, taken from its map at the adapter position, become
            // the url and title that WebDetailed is started with.
            intent.putExtra("url",featuredAryData.get(viewHolder.getAdapterPosition()).get("quiz_url"));
            intent.putExtra("title",featuredAryData.get(viewHolder.getAdapterPosition()).get("title_pub"));
            intent.setClass(getContext().getApplicationContext(), WebDetailed.class);
            startActivity(intent);
        }
    };

    /**
     * Message 0 redraws the adapter over featuredAryData after rows change; false is returned, so
     * the Handler's own handleMessage, which is empty, also runs.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    });
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base address comes from SPData under CentUrl; if it is empty, reload() never sends a
        // request.
        spData = new SPData(getContext().getApplicationContext(),"SomeData");
        url = spData.getString("CentUrl");
        featuredAryData = new ArrayList<HashMap<String, String>>();
        adapter =  new FragmentAdapter(getActivity().getApplicationContext(),featuredAryData,FragmentAdapter.Type.ITEM_TYPE_FEATURED);
        // The NetClient reports back to this fragment through the INetClient methods.
        netClient  = new NetClient(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        featureRecyclerView = view.findViewById(R.id.featured_review);
        layoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        featureRecyclerView.setLayoutManager(layoutManager);
        featureRecyclerView.addItemDecoration(new SpaceItemDecoration(4));
        featureRecyclerView.addOnItemTouchListener(new ItemOnTouchListener(featureRecyclerView,onItemClick));
        featureRecyclerView.setHasFixedSize(true);
        featureRecyclerView.setAdapter(adapter);
        featureRecyclerView.setOnScrollListener(mScrollListener);
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        // A view made anew over rows that the fragment still holds shows them as they are.
        if(featuredAryData.isEmpty()) {
            reload();
        }
    }
    private void reload(){
        if(!TextUtils.isEmpty(url)) {
            // The address is the base, then the digest path, then current and current + 10; with
            // current 0 it ends in /digest/0/10.
            netClient.setUrl(url + addUrl + current + "/" + (current + 10));
            // A fresh NetThreadPoll runs the shared NetClient for each request.
            netThreadPoll = new NetThreadPoll(netClient);
            netThreadPoll.Run();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unused here: every answer is handled in onRefresh.
     */
    @Override
    public void onLoad(Object obj) {

    }

    @Override
    public void onRefresh(Object obj) {
        HashMap<String,String> hashMap;
        Iterator<String> iterator;
        String key,value;
        // An answer for offset zero starts the list over; answers for later offsets are added
        // after the rows already there.
        if(current == 0) {
            featuredAryData.clear();
            if(mSwipeRefreshLayout.isRefreshing()) {
                // The spinner is stopped through mHandler, which needs no activity: the fragment
                // may have been detached by now.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
        // Cast to a JSONArray, and each element turns into a map whose keys all map to strings
        // from getString.
        jsonArray = (JSONArray) obj;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                iterator = jsonObject.keys();
                hashMap = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    key = iterator.next();
                    value = jsonObject.getString(key);
                    hashMap.put(key, value);
                }
                featuredAryData.add(hashMap);
            }
        }catch (JSONException e1) {
            // Parsing stops at the first JSONException; maps added before it remain and are shown.
            e1.printStackTrace();
        }
        // The adapter is told through mHandler at once, on this (the main) thread, so no layout or
        // scroll meets the changed rows before it knows of them.
        mHandler.dispatchMessage(mHandler.obtainMessage(0));
    }

    /**
     * The offset is pulled back so that the page that failed is requested again. For example, with
     * twenty rows shown, current becomes 10, so size equals current + 10 and the next bottom
     * scroll goes back to 20. The refresh spinner is stopped in every case.
     */
    @Override
    public void onFailed(String msg) {
        // Paging goes on from the rows shown, so the failed page is asked for again.
        current = Math.max(0, featuredAryData.size() - 10);
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
