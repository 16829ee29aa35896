package com.zalsaro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder a(String message) {
            setMessage(message);
            return this;
        }

        public Builder a(int message) {
            setMessage(message);
            return this;
        }

        public Builder a(int okText, DialogInterface.OnClickListener listener) {
            setPositiveButton(okText, listener);
            return this;
        }

        public Builder b(int cancelText, DialogInterface.OnClickListener listener) {
            setNegativeButton(cancelText, listener);
            return this;
        }

        public AlertDialog a() {
            return create();
        }
    }
}
