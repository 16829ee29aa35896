/*
 * Reads and writes the app's default shared preferences through the context HSApplication keeps,
 * so it works only after HSApplication.App.onCreate has run.
 */
package com.zalsaro.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsaro.HSApplication;

public class PrefHelper {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(HSApplication.getInstance().context);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply updates the value in memory at once and writes it to disk in the background.
        prefs().edit().putString(key, value).apply();
    }
}
