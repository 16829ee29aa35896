/*
 * Gives code without a context of its own (such as PrefHelper and Utils) the app's one context.
 * App, the Application the manifest names, creates the single instance when the process starts,
 * and getInstance hands that instance out afterwards.
 */
package com.zalsaro;

import android.app.Application;
import android.content.Context;

import com.zalsaro.util.PrefHelper;

/**
 * The running app. Its Application is the nested App, which the manifest names: Android's
 * ContextWrapper has an int getUserId() of its own, so this class cannot be the Application itself.
 */
public class HSApplication {

    /**
     * Null until App.onCreate runs, then set once for the life of the process.
     */
    private static HSApplication running;

    public final Context context;

    private HSApplication(Context context) {
        this.context = context;
    }

    public static HSApplication getInstance() {
        return running;
    }

    /**
     * Sign-in is not part of this code: the preference user_id stands in for the signed-in user.
     */
    public String getUserId() {
        // An unset preference gives the empty string, and HttpHelper sends that as user_id.
        return PrefHelper.getString("user_id", "");
    }

    public static class App extends Application {

        @Override
        public void onCreate() {
            super.onCreate();
            running = new HSApplication(this);
        }
    }
}
