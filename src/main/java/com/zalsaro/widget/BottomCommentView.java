/*
 * Builds the bar from R.layout.bottom_comment_view and wires its parts: tapping the comment hint
 * calls the edit listener, the count is plain text, and one switch image is shown at a time.
 * Callers fill the image list with addSwitchImage before choosing an entry with setItemIndex.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsaro.R;

import java.util.ArrayList;
import java.util.List;

/** The bar below a topic: the comment field, the comment count and a switchable image. */
public class BottomCommentView extends LinearLayout {

    public interface OnBottomClickListener {
        void onClick();
    }

    /**
     * Pairs an image resource with what a click on it does; the listener is read only when the
     * image is clicked.
     */
    public static class SwitchImage {
        public int imageRes;
        public OnBottomClickListener listener;
    }

    private final List<SwitchImage> images = new ArrayList<>();

    public BottomCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated children to this view, which lets the
        // setters below find them by id.
        inflate(context, R.layout.bottom_comment_view, this);
    }

    public void addSwitchImage(SwitchImage image) {
        images.add(image);
    }

    public void setItemIndex(int index) {
        // Throws IndexOutOfBoundsException unless at least index + 1 images were added, and each
        // call replaces the previous click listener.
        final SwitchImage image = images.get(index);
        ImageView view = findViewById(R.id.switch_image);
        view.setImageResource(image.imageRes);
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                image.listener.onClick();
            }
        });
    }

    public void setOnEditClickListener(final OnBottomClickListener listener) {
        findViewById(R.id.comment_hint).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public void setCommentHint(String hint) {
        ((TextView) findViewById(R.id.comment_hint)).setText(hint);
    }

    public void setCommentCount(String count) {
        ((TextView) findViewById(R.id.comment_count)).setText(count);
    }
}
