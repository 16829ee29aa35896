/*
 * Adds a title field to the post screen and sends title, content and topic_id to topic/edit
 * instead of the url extra.
 */
package com.zalsaro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalsaro.R;
import com.zalsaro.network.UrlHelper;

/** Edits a topic's title and content. */
public class TopicPostActivity extends CommentPostActivity {

    private EditText titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets the layout holding the title field;
        // super.onCreate has also used the same title extra as the screen's title.
        titleView = findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected UrlHelper buildRequest(String text) {
        UrlHelper request = new UrlHelper("topic/edit");
        request.put("topic_id", getIntent().getStringExtra("topic_id"));
        request.put("title", titleView.getText().toString());
        request.put("content", text);
        return request;
    }
}
