package com.zalsaro.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsaro.HSApplication;

public class PrefHelper {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(HSApplication.h().context);
    }

    public static boolean a(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String a(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void b(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
