/*
 * Static helpers shared by the screens: parsing lists of image urls, truncating text, making
 * server paths absolute, and routing a server-given action to the matching screen or to the
 * browser.
 */
package com.zalsaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.URLUtil;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.activity.SearchListActivity;
import com.zalsaro.activity.TopicViewActivity;
import com.zalsaro.activity.UserInfoActivity;
import com.zalsaro.network.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class Utils {

    /** The entries of a JSON array text of image urls; none when the text is no array. */
    public static ArrayList<String> getImageUrls(String images) {
        ArrayList<String> urls = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(images);
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.optString(i));
            }
        } catch (JSONException e) {
            // no images
        }
        return urls;
    }

    public static boolean isNetworkUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    public static String truncate(String text, int max, String tail) {
        // "hello" with max 3 and tail "..." gives "hel..."; text of max characters or fewer comes
        // back unchanged.
        return text.length() > max ? text.substring(0, max) + tail : text;
    }

    /** A path relative to the forum server made absolute with the server_url setting. */
    public static String fullUrl(String path) {
        // A server_url preference overrides the built-in server_url string, and the path is
        // appended with no separator added.
        return isNetworkUrl(path) ? path : PrefHelper.getString("server_url", HSApplication.getInstance().context.getString(R.string.server_url)) + path;
    }

    /** Opens the screen that the action names: topic, list or user; else the url in a browser. */
    public static void open(Context context, String action, String url) {
        // Any action other than topic, list or user, including null, leaves screen null.
        Class<?> screen = "topic".equals(action) ? TopicViewActivity.class : "list".equals(action) ? SearchListActivity.class
                : "user".equals(action) ? UserInfoActivity.class : null;
        // The chosen screen gets url as given; only the browser path makes it absolute first.
        context.startActivity(screen == null ? new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl(url))) : new Intent(context, screen).putExtra("url", url));
    }

    public static void openAd(Context context, String action, String url, JsonObject ad) {
        open(context, action, url);
    }

    /** Shares the title and link of the share answer through the system share sheet. */
    public static void share(Context context, View parent, JsonObject share, Activity activity, String type, String id) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, share.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, share.getString("title") + " " + share.getString("url"));
        // The chooser is titled with the share title.
        activity.startActivity(Intent.createChooser(send, share.getString("title")));
    }
}
