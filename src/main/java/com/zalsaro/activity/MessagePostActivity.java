/*
 * Reuses the post screen but sends to the fixed message/send endpoint, taking the recipient from
 * user_read; the url extra is not read.
 */
package com.zalsaro.activity;

import com.zalsaro.network.UrlHelper;

/** Sends a message to the user user_read. */
public class MessagePostActivity extends CommentPostActivity {

    @Override
    protected UrlHelper buildRequest(String text) {
        UrlHelper request = new UrlHelper("message/send");
        request.put("user_read", getIntent().getStringExtra("user_read"));
        request.put("content", text);
        return request;
    }
}
