/*
 * Shows a short toast through the application's context, so callers need no Context of their own.
 */
package com.zalsaro.widget;

import android.widget.Toast;

import com.zalsaro.HSApplication;

public class CustomToast {

    public static void show(String text) {
        Toast.makeText(HSApplication.getInstance().context, text, Toast.LENGTH_SHORT).show();
    }
}
