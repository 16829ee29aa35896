package com.zalsaro.widget;

import android.widget.Toast;

import com.zalsaro.HSApplication;

public class CustomToast {

    public static void a(String text) {
        Toast.makeText(HSApplication.h().context, text, Toast.LENGTH_SHORT).show();
    }
}
