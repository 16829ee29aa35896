/*
 * Runs each request on its own thread. A fresh cached answer is used when the request allows
 * caching; otherwise the server is called with the user's id appended and the body is parsed as
 * JSON. The outcome is posted to the main thread as onSuccess or onFailure, with the helper's
 * request code.
 */
package com.zalsaro.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalsaro.HSApplication;
import com.zalsaro.common.LocalJsonCache;
import com.zalsaro.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * Sends a request to the forum server off the main thread and answers on the main thread.
 */
public class HttpHelper {

    public interface Listener {

        void onSuccess(JsonObject result, int requestCode);

        /** A failure: the server's answer with its msg; noAnswer is true when no answer came at all. */
        boolean onFailure(JsonObject result, int requestCode, boolean noAnswer);
    }

    /**
     * Lets one listener tell its requests apart; the one-argument constructor uses 0, which
     * CommonListActivity treats as a page.
     */
    private final int requestCode;

    public HttpHelper(Context context) {
        this(0, context);
    }

    public HttpHelper(int requestCode, Context context) {
        this.requestCode = requestCode;
    }

    public void send(final UrlHelper request, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String answer = request.cacheSeconds > 0 ? LocalJsonCache.get(request) : null;
                boolean ok = true;
                JSONObject json;
                try {
                    if (answer == null) {
                        String url = Utils.fullUrl(request.toString());
                        // user_id joins with & when the url already has a query, so a url ending
                        // in ?start=20 gets &user_id= after it, and one without a query gets
                        // ?user_id=.
                        HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.contains("?") ? '&' : '?') + "user_id=" + Uri.encode(HSApplication.getInstance().getUserId())).openConnection();
                        ok = connection.getResponseCode() == 200;
                        // A non-200 answer is read from the error stream, so the server's JSON
                        // with its msg still reaches onFailure.
                        try (InputStream body = ok ? connection.getInputStream() : connection.getErrorStream()) {
                            // The \A delimiter makes the whole body a single token.
                            answer = new Scanner(body, "UTF-8").useDelimiter("\\A").next();
                        }
                        // Only answers with status 200 are cached.
                        if (ok && request.cacheSeconds > 0) {
                            LocalJsonCache.put(request, answer);
                        }
                    }
                    json = new JSONObject(answer);
                } catch (IOException | JSONException e) {
                    json = null;
                }
                // When there is no usable answer, a fixed message takes its place, so listeners
                // can always read msg.
                final JsonObject result = new JsonObject(json != null ? json : new JSONObject(Collections.singletonMap("msg", "网络错误，请稍后重试")));
                // Parsed JSON with a non-200 status is a failure with noAnswer false; a connection
                // or parse error is a failure with noAnswer true.
                final boolean success = ok && json != null;
                final boolean noAnswer = json == null;
                main.post(new Runnable() {
                    public void run() {
                        if (success) {
                            listener.onSuccess(result, requestCode);
                        } else {
                            listener.onFailure(result, requestCode, noAnswer);
                        }
                    }
                });
            }
        }).start();
    }
}
