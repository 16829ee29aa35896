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
        titleView = findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected UrlHelper a(String text) {
        UrlHelper request = new UrlHelper("topic/edit");
        request.a("topic_id", getIntent().getStringExtra("topic_id"));
        request.a("title", titleView.getText().toString());
        request.a("content", text);
        return request;
    }
}
