package com.zalsaro.common;

import com.zalsaro.network.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the answers of requests with cache seconds, in memory, per request url and parameters.
 */
public class LocalJsonCache {

    private static final Map<String, Map<String, String>> answers = new HashMap<>();
    private static final Map<String, Long> freshUntil = new HashMap<>();

    /** The answer kept for this request while it is fresh, else null. */
    public static synchronized String a(UrlHelper request) {
        Map<String, String> kept = answers.get(request.url);
        Long until = freshUntil.get(request.toString());
        return kept == null || until == null || until < System.currentTimeMillis() ? null : kept.get(request.toString());
    }

    public static synchronized void a(UrlHelper request, String answer) {
        Map<String, String> kept = answers.get(request.url);
        if (kept == null) {
            answers.put(request.url, kept = new HashMap<>());
        }
        kept.put(request.toString(), answer);
        freshUntil.put(request.toString(), System.currentTimeMillis() + request.cacheSeconds * 1000L);
    }

    /** Drops every answer kept for the request's url, whatever its parameters (page, order). */
    public static synchronized void b(UrlHelper request) {
        answers.remove(request.url);
    }
}
