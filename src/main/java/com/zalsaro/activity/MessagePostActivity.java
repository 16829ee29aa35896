package com.zalsaro.activity;

import com.zalsaro.network.UrlHelper;

/** Sends a message to the user user_read. */
public class MessagePostActivity extends CommentPostActivity {

    @Override
    protected UrlHelper a(String text) {
        UrlHelper request = new UrlHelper("message/send");
        request.a("user_read", getIntent().getStringExtra("user_read"));
        request.a("content", text);
        return request;
    }
}
