package com.zalsaro.network;

import android.graphics.Color;
import android.text.Html;

import com.zalsaro.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JsonObject {

    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JsonObject a(String key) {
        JSONObject child = json.optJSONObject(key);
        return child == null ? null : new JsonObject(child);
    }

    public String a(String key, int length) {
        return Utils.a(b(key), length, "");
    }

    public String b(String key) {
        return json.optString(key, "");
    }

    public void b(String key, boolean value) {
        put(key, value);
    }

    public CharSequence c(String key) {
        return Html.fromHtml(b(key));
    }

    public void c(String key, int value) {
        put(key, value);
    }

    public int d(String key) {
        return json.optInt(key);
    }

    public int e(String key) {
        String colour = b(key);
        return colour.isEmpty() ? 0 : Color.parseColor(colour);
    }

    /** The objects of the array under key, none when it is missing. */
    public List<JsonObject> g(String key) {
        List<JsonObject> items = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new JsonObject(array.optJSONObject(i)));
        }
        return items;
    }

    public boolean h(String key) {
        return json.optBoolean(key);
    }

    public String i(String key) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(json.optLong(key) * 1000));
    }
}
