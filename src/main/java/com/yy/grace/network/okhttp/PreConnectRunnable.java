package com.yy.grace.network.okhttp;

import org.jetbrains.annotations.NotNull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a HEAD request through the given client and closes the response, which leaves the
 * connection to the url's host idle in the client's pool; then calls back once.
 */
public class PreConnectRunnable implements Runnable {
    private final OkHttpClient client;
    private final String url;
    private final PreConnectCallback callback;

    public PreConnectRunnable(@NotNull OkHttpClient client, @NotNull String url, @NotNull PreConnectCallback callback) {
        this.client = client;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        Response response;
        try {
            // The request is built inside the try, so an invalid URL also ends in connectFailed
            // and nothing else.
            response = client.newCall(new Request.Builder().url(url).head().build()).execute();
        } catch (Exception e) {
            callback.connectFailed(e);
            return;
        }
        // Closing releases the connection for reuse. connectCompleted comes only after that.
        response.close();
        callback.connectCompleted(url);
    }
}
