/*
 * Posts one text from an editable screen. onCreate fills the views from the intent's extras, the
 * send button passes the field's current text to buildRequest, which subclasses override for their
 * own endpoint, and HttpHelper answers on the main thread through onSuccess or onFailure.
 */
package com.zalsaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.widget.CustomToast;

/**
 * Posts a text to the url it is given: a reply, a reply to a reply (refer_id, its quote shown) or
 * the edit of a reply (reply_id). The other post screens extend it with their own request.
 */
public class CommentPostActivity extends Activity implements HttpHelper.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post);
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        final EditText content = findViewById(R.id.content);
        // value prefills the text; without that extra the field starts empty.
        content.setText(getIntent().getStringExtra("value"));
        if (getIntent().hasExtra("refer_text")) {
            TextView refer = findViewById(R.id.refer_text);
            refer.setText(getIntent().getStringExtra("refer_text"));
            refer.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is read at the moment of the tap; the one-argument HttpHelper
                // constructor gives request code 0.
                new HttpHelper(CommentPostActivity.this).send(buildRequest(content.getText().toString()), CommentPostActivity.this);
            }
        });
    }

    /** The request that posts the text. */
    protected UrlHelper buildRequest(String text) {
        UrlHelper request = new UrlHelper(getIntent().getStringExtra("url"));
        request.put("content", text);
        // Each id is copied only when its extra is present, and both can go with the same request.
        for (String key : new String[] {"refer_id", "reply_id"}) {
            if (getIntent().hasExtra(key)) {
                request.put(key, getIntent().getStringExtra(key));
            }
        }
        return request;
    }

    public void onSuccess(JsonObject result, int requestCode) {
        CustomToast.show(result.getString("msg"));
        // The caller gets the server's reply_count with RESULT_OK; an answer without it gives 0,
        // because getInt falls back to 0.
        setResult(RESULT_OK, new Intent().putExtra("reply_count", result.getInt("reply_count")));
        finish();
    }

    public boolean onFailure(JsonObject result, int requestCode, boolean noAnswer) {
        // The screen stays open on failure, so the typed text is kept for another try.
        CustomToast.show(result.getString("msg"));
        return true;
    }
}
