/*
 * Runs a keyword search shown as a list. Each editor action builds a new request from the url
 * extra and the keyword, then hands it to the paging base class, which adds start and calls back
 * loadPage. A tapped row ends the screen with a one-item selection.
 */
package com.zalsaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.CommonListActivity;
import com.zalsaro.entity.SelectResult;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;

import java.util.ArrayList;

/**
 * Searches the url it is given by keyword; a picked row answers RESULT_OK with selectResult.
 * Leaving without a pick answers an empty selection.
 */
public class SearchActivity extends CommonListActivity {

    private UrlHelper searchRequest;

    public int getLayoutId() {
        return R.layout.search;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // Set up front so that leaving with Back still answers RESULT_OK, with an intent that
        // holds no selectResult.
        setResult(RESULT_OK, new Intent());
        EditText keyword = findViewById(R.id.keyword);
        keyword.setHint(getIntent().getStringExtra("hint"));
        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A fresh request each time drops the previous keyword and start.
                searchRequest = new UrlHelper(getIntent().getStringExtra("url"));
                searchRequest.put("keyword", view.getText().toString());
                load(searchRequest, false);
                return true;
            }
        });
    }

    public void loadPage(boolean refresh) {
        super.loadPage(refresh);
        // searchRequest is the object that load stored as the list request, so it already holds
        // the start the base loadPage just put on it; request code 0 marks the answer as a page.
        new HttpHelper(this).send(searchRequest, this);
    }

    public View getItemView(int position, View convertView, ViewGroup parent, JsonObject item) {
        TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        row.setText(item.getString("name"));
        return row;
    }

    public void onItemClick(View view, int position, long id, JsonObject item) {
        ArrayList<SelectResult> picked = new ArrayList<>();
        picked.add(new SelectResult(item.getString("url")));
        // One picked row gives a list of one SelectResult holding the row's url.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectResult", picked));
        finish();
    }
}
