/*
 * Loads one profile with a single request to the url extra and fills the nickname, level and
 * avatar views from the answer. On failure only the server's message is shown.
 */
package com.zalsaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.wrapper.AppImageLoader;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.widget.CustomToast;

/** Shows the profile at the url it is given: nickname, level and avatar. */
public class UserInfoActivity extends Activity implements HttpHelper.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_line);
        new HttpHelper(this).send(new UrlHelper(getIntent().getStringExtra("url")), this);
    }

    public void onSuccess(JsonObject user, int requestCode) {
        ((TextView) findViewById(R.id.nick_name)).setText(user.getString("nick_name"));
        ((TextView) findViewById(R.id.level)).setText(user.getString("level"));
        // default_profile shows while the avatar loads and stays if the load fails; an empty url
        // fails at once, because URL rejects it with an IOException.
        AppImageLoader.load(this, findViewById(R.id.avatar), user.getString("avatar"), R.drawable.default_profile);
    }

    public boolean onFailure(JsonObject result, int requestCode, boolean noAnswer) {
        CustomToast.show(result.getString("msg"));
        return true;
    }
}
