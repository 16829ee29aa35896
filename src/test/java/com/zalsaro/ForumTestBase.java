/*
 * Shared Robolectric setup for tests of the topic screen. Each test starts a ForumTestBase server,
 * writes its base address into the server_url preference, and stops it afterwards. The helpers
 * sign a user in, open TopicViewActivity, read the header and reply rows, click views, run the
 * screens the topic starts and hand their results back. Every wait idles the main looper inside a
 * polling loop.
 */
package com.zalsaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaro.activity.TopicViewActivity;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Each test gets a fresh forum server stand-in on a loopback port, which the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {

    protected ForumServer server;
    protected ActivityController<TopicViewActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(0);
        // apply() updates the in-memory preferences at once, so the app sees the address as soon
        // as it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_url", server.base).apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void signIn(String userId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_id", userId).apply();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns at once.
        // Otherwise each round idles the looper and sleeps 10 ms until the deadline.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The number of requests the server got for the path, after the main looper has run. */
    protected int count(String pathAndQuery) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list is read while holding the server's monitor. Matching is by prefix, so
        // "topic/view?topic_id=1&start=10" also counts a request that adds more parameters.
        synchronized (server) {
            return (int) server.requests.stream().filter(r -> r.startsWith(pathAndQuery)).count();
        }
    }

    protected void awaitRequest(String pathAndQuery) throws InterruptedException {
        await(() -> count(pathAndQuery) > 0);
    }

    /** Opens the topic as the user (reload drops a cached answer) and waits until its header shows. */
    protected TopicViewActivity open(String userId, String topicUrl, boolean reload) throws InterruptedException {
        // The user id is stored before setup() creates and resumes the activity.
        signIn(userId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicViewActivity.class).putExtra("url", topicUrl).putExtra("reload", reload);
        controller = Robolectric.buildActivity(TopicViewActivity.class, intent).setup();
        final TopicViewActivity activity = controller.get();
        // Returns only once the list has a header view, which tests then read through header().
        await(() -> activity.getListView().getHeaderViewsCount() > 0);
        return activity;
    }

    protected TopicViewActivity open(String userId) throws InterruptedException {
        return open(userId, "topic/view?topic_id=1", true);
    }

    protected static View header(TopicViewActivity activity) {
        ListView list = activity.getListView();
        // Goes through the list's own adapter, which wraps the headers, so position 0 is the
        // header; row() uses the activity's adapter instead, whose positions skip the header.
        return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
    }

    protected static View row(TopicViewActivity activity, int position) {
        return activity.getAdapter().getView(position, null, activity.getListView());
    }

    protected static void click(View parent, int id) {
        // Fails the test when the view had no click listener, since performClick returns false in
        // that case.
        assertTrue(parent.findViewById(id).performClick());
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the post screen of the intent, sends the text, and waits until it closes or toasts. */
    @SuppressWarnings("unchecked")
    protected static Activity post(Intent intent, String text) throws Exception {
        final Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        ((TextView) screen.findViewById(R.id.content)).setText(text);
        // Only a toast shown after the click may end the wait, so the toast count is taken
        // beforehand.
        final int toasts = ShadowToast.shownToastCount();
        click(screen.getWindow().getDecorView(), R.id.send);
        await(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return screen;
    }

    protected static void answer(Activity caller, Intent started, Activity screen) {
        // Hands the screen's result code and data to the caller as if that screen had returned to
        // it.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
