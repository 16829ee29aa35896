/*
 * Keeps two looks, index 0 for normal and 1 for focused, each made of an icon, a text and a colour
 * resource. Every change is stored in the arrays and then show() redraws whichever look the
 * focused flag selects. Setting the focused look while the view is unfocused therefore changes
 * nothing on screen yet.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An icon beside a text, with a normal and a focused state (icon, text, colour each).
 */
public class ImageTextView extends TextView {

    private final int[] icons = new int[2];
    private final CharSequence[] texts = new CharSequence[2];
    private final int[] colours = new int[2];
    private boolean focused;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLook(int icon, String text, int colourRes, int gravity) {
        setGravity(gravity | Gravity.CENTER_VERTICAL);
        set(0, icon, text, colourRes);
    }

    public void setFocusedLook(int icon, String text, int colourRes) {
        set(1, icon, text, colourRes);
    }

    private void set(int state, int icon, String text, int colourRes) {
        icons[state] = icon;
        texts[state] = text;
        colours[state] = colourRes;
        show();
    }

    public boolean getFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        show();
    }

    /** The text of both states. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls setText before this class's field initializers run, so
        // texts can still be null here.
        if (texts != null) {
            texts[0] = texts[1] = text;
        }
        super.setText(text, type);
    }

    private void show() {
        int state = focused ? 1 : 0;
        setCompoundDrawablesWithIntrinsicBounds(icons[state], 0, 0, 0);
        // Calls the superclass directly so the override above does not copy this state's text over
        // the other state's.
        super.setText(texts[state], BufferType.NORMAL);
        setTextColor(getResources().getColor(colours[state], null));
    }
}
