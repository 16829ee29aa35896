/*
 * Shows one image at a time in a bare ImageView filling the screen. The start index is the
 * position of image_name in image_urls, each tap moves on through the list, and AppImageLoader
 * loads each image.
 */
package com.zalsaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalsaro.common.wrapper.AppImageLoader;

import java.util.ArrayList;

/** Shows the images image_urls one at a time, from image_name on; a tap moves to the next. */
public class FullImageViewActivity extends Activity {

    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
        index = urls.indexOf(getIntent().getStringExtra("image_name"));
        final ImageView image = new ImageView(this);
        setContentView(image);
        AppImageLoader.load(this, image, urls.get(index));
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The modulo wraps from the last image back to the first: with 3 urls, index 2
                // becomes 0.
                index = (index + 1) % urls.size();
                AppImageLoader.load(FullImageViewActivity.this, image, urls.get(index));
            }
        });
    }
}
