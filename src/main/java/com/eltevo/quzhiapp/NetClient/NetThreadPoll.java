package com.eltevo.quzhiapp.NetClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a NetClient's request off the main thread. All requests share one thread, so they are
 * answered in the order they were made.
 */
public class NetThreadPoll {

    private static final ExecutorService pool = Executors.newSingleThreadExecutor();

    private NetClient netClient;
    private String url;

    public NetThreadPoll(NetClient netClient){
        this.netClient = netClient;
        // Taken now: the client may be given its next URL before this request runs.
        url = netClient.getUrl();
    }

    public void Run(){
        pool.execute(new Runnable() {
            @Override
            public void run() {
                netClient.fetch(url);
            }
        });
    }
}
