/*
 * Shows the newest quizzes as a paged list. Each request asks the server for ten rows starting at
 * current, and the JSON objects that come back are flattened into string maps and appended to
 * newAryData, which the adapter displays. A pull-down resets current to zero so the reply replaces
 * the list, while scrolling to the bottom after a full page moves current on by ten. Replies
 * arrive through the INetClient callbacks: onRefresh fills the list and onFailed rolls current
 * back. Tapping a row opens WebDetailed with that row's quiz_url and title_pub.
 */
package com.eltevo.quzhiapp.main.mainfragment.uptodate;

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

public class NewFrgment extends Fragment implements INetClient {
    //ui
    private RecyclerView newRecyclerView;
    private FragmentAdapter adapter;
    private LinearLayoutManager layoutManager;
    //Data
    private ArrayList<HashMap<String, String>> newAryData;
    //SPdata
    private SPData spData;
    /**
     * Server base read from shared preferences in onCreate; while it is empty, reload sends
     * nothing.
     */
    private String url;
    //net
    private String addUrl = "/api/plaza/quizes/all/0/pub/";
    /**
     * Index of the first row of the page last requested; zero means the next reply replaces the
     * list instead of extending it.
     */
    private long current = 0;
    private NetClient netClient;
    private NetThreadPoll netThreadPoll;
    private JSONArray jsonArray;
    //pullLoad
    private SwipeRefreshLayout mSwipeRefreshLayout;

    //down pull to reload
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //reload
            current = 0;
            // current was zeroed just before, so onRefresh clears the old rows when this first
            // page arrives.
            reload();
        }
    };
    //load more
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // scrolled down and reached the bottom of the list
            // once the page asked for last has come in full
            if (dy > 0 && !recyclerView.canScrollVertically(1) && newAryData.size() == current + 10) {
                // Example: after a first page of ten rows, current is 0 and the size is 10, so
                // current becomes 10 and rows 10 to 20 are requested; a short page, say 7 rows for
                // a size of 17, stops further loads.
                current = current + 10;
                //do more load
                reload();
            }
        }
    };

    private ItemOnTouchListener.OnItemClick onItemClick = new ItemOnTouchListener.OnItemClick() {
        @Override
        public void viewHolder(RecyclerView.ViewHolder viewHolder) {
            Intent intent = new Intent();
            // The row index comes from the adapter position, and the map keys are the JSON field
            // names as onRefresh stored them.
            intent.putExtra("url", newAryData.get(viewHolder.getAdapterPosition()).get("quiz_url"));
            intent.putExtra("title", newAryData.get(viewHolder.getAdapterPosition()).get("title_pub"));
            intent.setClass(getContext().getApplicationContext(), WebDetailed.class);
            startActivity(intent);
        }
    };

    /**
     * Created on the main thread; onRefresh dispatches to it as soon as the rows have changed, so
     * the adapter knows of them before any layout or scroll.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==0){
                adapter.notifyDataSetChanged();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    public NewFrgment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list, adapter and client are made once per fragment instance, so they outlive a
        // destroyed and recreated view.
        spData = new SPData(getContext().getApplicationContext(),"SomeData");
        url = spData.getString("CentUrl");
        newAryData = new ArrayList<>();
        adapter = new FragmentAdapter(getActivity().getApplicationContext(),newAryData,FragmentAdapter.Type.ITEM_TYPE_NEW);
        netClient = new NetClient(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newRecyclerView = view.findViewById(R.id.new_review);
        layoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        newRecyclerView.setLayoutManager(layoutManager);
        newRecyclerView.addOnItemTouchListener(new ItemOnTouchListener(newRecyclerView, onItemClick));
        newRecyclerView.addItemDecoration(new SpaceItemDecoration(4));
        newRecyclerView.setHasFixedSize(true);
        newRecyclerView.setAdapter(adapter);
        newRecyclerView.setOnScrollListener(mScrollListener);
        //down pull to reload
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        // A view made anew over rows that the fragment still holds shows them as they are.
        if (newAryData.isEmpty()) {
            reload();
        }
    }
    private void reload(){
        if(!TextUtils.isEmpty(url)) {
            // Example: with current 10 the path ends in /api/plaza/quizes/all/0/pub/10/20, asking
            // for ten rows from index 10.
            netClient.setUrl(url + addUrl + current+"/"+(current+10));
            // Each request gets a new NetThreadPoll around the same netClient, whose callbacks
            // come back to this fragment.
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

    @Override
    public void onLoad(Object o) {

    }

    @Override
    public void onFailed(String s) {
        // Paging goes on from the rows shown, so the failed page is asked for again.
        current = Math.max(0, newAryData.size() - 10);
        // Example: a load of rows 20 to 30 fails with 20 rows shown, so current becomes 10; the
        // size then equals current plus ten, so the next scroll to the bottom asks for rows 20 to
        // 30 again. The spinner is stopped after a failed pull-down too.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh(Object o) {
        // A reply to a first-page request replaces the rows instead of being appended.
        if(current==0) {
            newAryData.clear();
            //reload刷新
            if (mSwipeRefreshLayout.isRefreshing()) {
                // Stopped through mHandler, which needs no activity: the fragment may have been
                // detached by now.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //调用实例化对象的setRefreshing()方法，值为 false（动画停止）
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
        // The reply must be a JSONArray; any other type fails this cast.
        jsonArray = (JSONArray) o;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> iterator = jsonObject.keys();
                HashMap<String, String> hashMap = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every value is stored as its string form, so numbers and nested objects
                    // become text.
                    String value = jsonObject.getString(key);
                    hashMap.put(key, value);
                }
                // If a JSONException stops the loop, rows added before it stay in the list.
                newAryData.add(hashMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // dispatchMessage runs the callback at once on the calling thread instead of queueing it.
        mHandler.dispatchMessage(mHandler.obtainMessage(0));
    }


}
