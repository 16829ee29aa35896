package com.zalsaro.activity;

import com.zalsaro.network.UrlHelper;

/** Reports a topic (type 11) or a reply (type 12) with a text. */
public class SuggestionActivity extends CommentPostActivity {

    @Override
    protected UrlHelper a(String text) {
        UrlHelper request = new UrlHelper("suggestion/add");
        request.a("type", getIntent().getStringExtra("type"));
        request.a("refer_id", getIntent().getStringExtra("refer_id"));
        request.a("content", text);
        return request;
    }
}
