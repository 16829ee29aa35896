/*
 * Fetches and decodes an image on a new thread for each call and posts the bitmap back to the main
 * thread. The tag check in the posted step keeps a view that is loaded again from showing the
 * older image.
 */
package com.zalsaro.common.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from its url into a view off the main thread. The view's tag holds the url it
 * shows last, so an older load that ends late does not replace a newer one.
 */
public class AppImageLoader {

    public static void load(Context context, ImageView view, String url) {
        // Passes 0 as the default resource.
        load(context, view, url, 0);
    }

    public static void load(Context context, final ImageView view, final String url, int defaultRes) {
        // The default shows at once, and the tag is set before the thread starts, so the most
        // recent call always wins the tag check.
        view.setImageResource(defaultRes);
        view.setTag(url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    main.post(new Runnable() {
                        public void run() {
                            // decodeStream gives null for data it cannot decode, and then the
                            // default stays.
                            if (bitmap != null && url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    // the default image stays
                }
            }
        }).start();
    }
}
