/*
 * Wraps an org.json object with getters that never throw for a missing key and fall back to an
 * empty string, 0, false, null or an empty list. It adds conversions for truncated text, HTML,
 * colours and times.
 */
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

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Turns org.json's checked exception into an unchecked one, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }

    public JsonObject getObject(String key) {
        JSONObject child = json.optJSONObject(key);
        return child == null ? null : new JsonObject(child);
    }

    public String getString(String key, int length) {
        // Truncates with no tail: "abcdef" with 4 gives "abcd".
        return Utils.truncate(getString(key), length, "");
    }

    public String getString(String key) {
        return json.optString(key, "");
    }

    public CharSequence getHtml(String key) {
        return Html.fromHtml(getString(key));
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public int getColor(String key) {
        String colour = getString(key);
        // Empty or missing gives 0; any other text goes to Color.parseColor, which throws
        // IllegalArgumentException for a format it does not know.
        return colour.isEmpty() ? 0 : Color.parseColor(colour);
    }

    /** The objects of the array under key, none when it is missing. */
    public List<JsonObject> getList(String key) {
        List<JsonObject> items = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new JsonObject(array.optJSONObject(i)));
        }
        return items;
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public String getTime(String key) {
        // The value is seconds since the epoch, hence the factor 1000; a missing key gives 0, the
        // epoch itself.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(json.optLong(key) * 1000));
    }
}
