/*
 * Stand-in for the analytics SDK's MobclickAgent, which no registry serves under these names: it
 * keeps the page and session events in memory instead of sending them anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    /** The events received, oldest first. */
    public static final List<String> events = new ArrayList<>();

    public static void a(String page) {
        events.add("page start " + page);
    }

    public static void b(String page) {
        events.add("page end " + page);
    }

    public static void a(Context context) {
        events.add("pause");
    }

    public static void b(Context context) {
        events.add("resume");
    }
}
