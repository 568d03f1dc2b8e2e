/*
 * Runs one GET on an OkHttpClient that every instance shares, either blocking on the caller's
 * thread or queued on OkHttp's own threads, where both listeners then run. The caller sets the url
 * and the listeners before calling either get method. respond closes the response once the
 * listener returns, so the listener must read the body inside its callback.
 */
package com.pelvolio.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET through OkHttp. The response goes to the response listener; a failure, or an
 * IOException from that listener, goes to the failure listener when one is set.
 */
public class HttpHelper {
    /**
     * One client for all instances, so requests share its connection pool and thread pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String url;
    private OnResponseListener responseListener;
    private OnFailureListener failureListener;

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpHelper setOnResponseListener(OnResponseListener responseListener) {
        this.responseListener = responseListener;
        return this;
    }

    public HttpHelper setOnFailureListener(OnFailureListener failureListener) {
        this.failureListener = failureListener;
        return this;
    }

    /**
     * Blocks until the response arrives, so on Android it must not run on the main thread.
     */
    public void httpGetSync() {
        try {
            respond(client.newCall(new Request.Builder().url(url).build()).execute());
        } catch (IOException e) {
            fail(e);
        }
    }

    public void httpGetAsync() {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    respond(response);
                } catch (IOException e) {
                    fail(e);
                }
            }
        });
    }

    private void respond(Response response) throws IOException {
        // try-with-resources closes the response even when the listener throws or no listener is
        // set.
        try (Response r = response) {
            if (responseListener != null) {
                responseListener.onResponse(r);
            }
        }
    }

    private void fail(IOException e) {
        // The url is logged with the exception before the listener is called, whether or not a
        // listener is set.
        Log.e(url + " " + e);
        if (failureListener != null) {
            failureListener.onFailure(e);
        }
    }

    public interface OnResponseListener {
        void onResponse(Response response) throws IOException;
    }

    public interface OnFailureListener {
        void onFailure(IOException e);
    }
}
