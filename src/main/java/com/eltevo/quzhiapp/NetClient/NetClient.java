package com.eltevo.quzhiapp.NetClient;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL set last, on the thread that NetThreadPoll gives it, and hands the JSON array
 * of the answer to its INetClient on the main thread.
 */
public class NetClient {

    private INetClient iNetClient;
    private String url;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetClient(INetClient iNetClient){
        this.iNetClient = iNetClient;
    }

    public void setUrl(String url){
        this.url = url;
    }

    String getUrl(){
        return url;
    }

    /**
     * A status other than 200, no connection or a body that is not a JSON array reaches onFailed
     * with the reason.
     */
    void fetch(String url){
        Object answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                answer = new JSONArray(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            answer = e.toString();
        }
        final Object result = answer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result instanceof JSONArray) {
                    iNetClient.onRefresh(result);
                } else {
                    iNetClient.onFailed((String) result);
                }
            }
        });
    }
}
