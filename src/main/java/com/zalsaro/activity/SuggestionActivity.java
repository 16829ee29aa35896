/*
 * Posts a report to the fixed suggestion/add endpoint, copying type and refer_id from the intent
 * and sending the typed text as content.
 */
package com.zalsaro.activity;

import com.zalsaro.network.UrlHelper;

/** Reports a topic (type 11) or a reply (type 12) with a text. */
public class SuggestionActivity extends CommentPostActivity {

    @Override
    protected UrlHelper buildRequest(String text) {
        UrlHelper request = new UrlHelper("suggestion/add");
        request.put("type", getIntent().getStringExtra("type"));
        request.put("refer_id", getIntent().getStringExtra("refer_id"));
        request.put("content", text);
        return request;
    }
}
