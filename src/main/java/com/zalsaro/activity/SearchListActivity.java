/*
 * Lists the pages that the url extra returns and opens a tapped row according to its action. The
 * first load can also carry a pending topic move taken from the preferences.
 */
package com.zalsaro.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.CommonListActivity;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.util.Utils;

/** Lists what its url returns; a row opens through Utils.open. */
public class SearchListActivity extends CommonListActivity {

    private UrlHelper listRequest;

    public int getLayoutId() {
        return R.layout.list;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listRequest = new UrlHelper(getIntent().getStringExtra("url"));
        // A topic waiting to be moved (move_id, set by the topic's move button) goes with the first
        // load, and the server moves it into this list's board.
        String moveId = PrefHelper.getString("move_id", "");
        if (!moveId.isEmpty()) {
            listRequest.put("move_id", moveId);
            // The preference is cleared at once, so a list opened later does not pick up the same
            // move_id.
            PrefHelper.putString("move_id", "");
        }
        load(listRequest, false);
    }

    public void loadPage(boolean refresh) {
        super.loadPage(refresh);
        // listRequest is the object given to load, so it already holds the start set by the base
        // loadPage.
        new HttpHelper(this).send(listRequest, this);
    }

    public View getItemView(int position, View convertView, ViewGroup parent, JsonObject item) {
        TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        row.setText(item.getString("title"));
        return row;
    }

    public void onItemClick(View view, int position, long id, JsonObject item) {
        // Utils.open picks the screen from action, or sends the url to the browser for any other
        // action.
        Utils.open(this, item.getString("action"), item.getString("url"));
    }
}
