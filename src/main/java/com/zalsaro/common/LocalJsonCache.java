/*
 * Keeps server answers in memory. HttpHelper fills and reads it from its worker threads, so every
 * method is synchronized, and CommonListActivity drops a whole list's answers before a reload.
 */
package com.zalsaro.common;

import com.zalsaro.network.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the answers of requests with cache seconds in memory: per request url, each answer by its
 * full request, with the time until which it is fresh.
 */
public class LocalJsonCache {

    private static final Map<String, Map<String, Object[]>> kept = new HashMap<>();

    /** The answer kept for this request while it is fresh, else null. */
    public static synchronized String get(UrlHelper request) {
        // The outer key is the url as created and the inner key is the url with all its
        // parameters, so each page of a list is kept apart.
        Object[] answer = kept.containsKey(request.url) ? kept.get(request.url).get(request.toString()) : null;
        // Each entry is {expiry in milliseconds, answer}; an expired entry gives null but stays in
        // the map until it is overwritten or removed.
        return answer == null || (Long) answer[0] < System.currentTimeMillis() ? null : (String) answer[1];
    }

    public static synchronized void put(UrlHelper request, String answer) {
        if (!kept.containsKey(request.url)) {
            kept.put(request.url, new HashMap<String, Object[]>());
        }
        // Expiry is now plus cacheSeconds: with 60 seconds, the answer is fresh for the next 60000
        // ms.
        kept.get(request.url).put(request.toString(), new Object[] {System.currentTimeMillis() + request.cacheSeconds * 1000L, answer});
    }

    /** Drops every answer kept for the request's url, whatever its parameters (page, order). */
    public static synchronized void remove(UrlHelper request) {
        kept.remove(request.url);
    }
}
