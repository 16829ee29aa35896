/*
 * Runs the topic screen outside a test suite. main passes its arguments to a JUnit run of the
 * nested Run class under Robolectric, prints any failure traces, and exits with 0 on success or 1
 * otherwise. Run points the app at the given server and user and opens the given topic URL. After
 * the header appears it prints the title and every visible non-empty text, then writes a PNG of
 * the whole window.
 */
package com.zalsaro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsaro.activity.TopicViewActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the topic screen with Robolectric as its host: StartTopic SERVER_URL USER_ID TOPIC_URL [PNG].
 * Prints the topic's title and the texts on screen, and saves a screenshot (topic.png by default).
 */
public class StartTopic {

    public static void main(String[] args) {
        // Makes Robolectric instrument the Android classes itself instead of using its
        // preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The sandbox loads this class anew, so the arguments go through a property.
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw() produce real pixels, and the 360×1000 dp qualifiers set
     * the screenshot's size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1000dp")
    public static class Run {

        @Test
        public void run() throws Exception {
            // Arguments are split on single spaces, so none of them may contain a space; args[3],
            // the PNG path, is optional.
            String[] args = System.getProperty("start.args").split(" ");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_url", args[0]).putString("user_id", args[1]).apply();
            // Unlike ForumTestBase.open, this intent carries no reload extra.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicViewActivity.class).putExtra("url", args[2]);
            final TopicViewActivity activity = Robolectric.buildActivity(TopicViewActivity.class, intent).setup().get();
            ForumTestBase.await(() -> activity.getListView().getHeaderViewsCount() > 0);
            // The pause lets work on other threads finish, and the idle then runs whatever that
            // work posted to the main looper.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("title: " + ((TextView) screen.findViewById(R.id.title)).getText());
            print(screen);
            // The bitmap matches the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(args.length > 3 ? args[3] : "topic.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        private static void print(View view) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            // The walk is depth-first, so a view's own text prints before its children's; the loop
            // runs only for ViewGroups.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
