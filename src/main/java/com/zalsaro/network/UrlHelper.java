/*
 * Builds a request's relative url. Parameters are kept in insertion order and appended, with
 * values encoded, when toString is called; toString is also the cache key in LocalJsonCache.
 */
package com.zalsaro.network;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the forum server: its url, relative to the server and maybe holding a query already,
 * the parameters set on it, and how long its answer may be kept.
 */
public class UrlHelper {

    public final String url;
    public final int cacheSeconds;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlHelper(String url) {
        this(url, 0);
    }

    public UrlHelper(String url, int cacheSeconds) {
        this.url = url;
        this.cacheSeconds = cacheSeconds;
    }

    public void put(String name, Object value) {
        // A repeated name replaces its value in place, and a null value becomes the text null.
        params.put(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder request = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first parameter gets ? unless the url already holds one: message/send with
            // user_read 5 and content "hi there" gives
            // message/send?user_read=5&content=hi%20there.
            request.append(request.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(Uri.encode(param.getValue()));
        }
        return request.toString();
    }
}
