package com.eltevo.quzhiapp.NetClient;

/**
 * What a NetClient reports to: onRefresh gets the JSONArray that the URL answered with, onFailed
 * a message when the request or its parsing failed. Both are called on the main thread.
 */
public interface INetClient {

    void onLoad(Object obj);

    void onRefresh(Object obj);

    void onFailed(String msg);
}
