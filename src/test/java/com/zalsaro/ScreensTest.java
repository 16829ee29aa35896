/*
 * Drives each screen the topic screen starts, building it from the intent the topic actually fired
 * and, where a result is expected, passing that screen's result back. Each test checks both what
 * the topic shows afterwards and what the server recorded in its requests, posts, reports and
 * messages. Going by the expectations, user 1 acts as admin, user 2 as the topic's author and user
 * 3 as a reader.
 */
package com.zalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalsaro.activity.FullImageViewActivity;
import com.zalsaro.activity.ProfileSettingActivity;
import com.zalsaro.activity.SearchActivity;
import com.zalsaro.activity.SearchListActivity;
import com.zalsaro.activity.TopicViewActivity;
import com.zalsaro.activity.UserInfoActivity;
import com.zalsaro.common.CommonListActivity;
import com.zalsaro.util.PrefHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that the topic opens, each through the topic as the app joins them. */
public class ScreensTest extends ForumTestBase {

    @Test
    public void replyFromTheBottomBarLoadsItAtTheEnd() throws Exception {
        final TopicViewActivity topic = open("3");
        topic.getListView().setSelection(10);
        // Selecting row 10 starts loading the next page. Waiting for isEnd means the new reply
        // should land after every loaded row, at index 14 of 15.
        await(() -> topic.isEnd());
        click(topic.findViewById(R.id.comment), R.id.comment_hint);
        Intent started = nextStarted(topic);
        assertEquals("topic/reply?topic_id=1", started.getStringExtra("url"));
        answer(topic, started, post(started, "新的回复"));
        // The bar's count goes from 14 to 15 as soon as the result is handed back.
        assertEquals("15条回复", text(topic.findViewById(R.id.comment), R.id.comment_count));
        await(() -> topic.getData().size() == 15);
        assertEquals("新的回复", topic.getData().get(14).getString("content"));
    }

    @Test
    public void replyToReplyCarriesTheQuote() throws Exception {
        TopicViewActivity topic = open("3");
        click(row(topic, 2), R.id.reply);
        Intent started = nextStarted(topic);
        Activity screen = post(started, "同意");
        // The quote names the author of reply 11, the reply on row 2, together with its text.
        assertEquals("引用 楼主小明同学爱读书：第1条回复", text(screen.getWindow().getDecorView(), R.id.refer_text));
        // The posted text travels percent-encoded as UTF-8, and refer_id names the quoted reply.
        assertEquals(1, count("topic/reply?topic_id=1&content=%E5%90%8C%E6%84%8F&refer_id=11"));
        // Reopening with a reload shows the server's new count.
        assertEquals("15条回复", text(header(open("3")).getRootView(), R.id.comment_count));
    }

    @Test
    public void lockedTopicOpensNoReplyScreen() throws Exception {
        // Locking the topic on the server before opening makes it arrive locked.
        server.posts.get("1").locked = true;
        TopicViewActivity topic = open("3");
        View bar = topic.findViewById(R.id.comment);
        assertEquals("本帖已锁定，不能回复", text(bar, R.id.comment_hint));
        click(bar, R.id.comment_hint);
        assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Clearing the dialog shadow makes the next assertion see only a dialog raised by the
        // reply button.
        ShadowAlertDialog.reset();
        click(row(topic, 2), R.id.reply);
        assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Neither the bar nor the row's reply button may start the reply screen.
        assertNull(nextStarted(topic));
    }

    @Test
    public void editTopicReloadsIt() throws Exception {
        final TopicViewActivity topic = open("2");
        click(header(topic), R.id.itv_edit_btn);
        // User 2 is the topic's author; the edit screen is started for a result and is given
        // topic_id 1.
        Intent started = shadowOf(topic).getNextStartedActivityForResult().intent;
        assertEquals("1", started.getStringExtra("topic_id"));
        answer(topic, started, post(started, "改过的内容"));
        await(() -> "改过的内容".equals(text(header(topic), R.id.content)));
    }

    @Test
    public void editReplyReloadsTheTopic() throws Exception {
        final TopicViewActivity topic = open("2");
        click(row(topic, 2), R.id.itv_edit_btn);
        Intent started = shadowOf(topic).getNextStartedActivityForResult().intent;
        answer(topic, started, post(started, "改过的回复"));
        await(() -> "改过的回复".equals(text(row(topic, 2), R.id.content)));
        // The reply is changed in place, so topic 1 still has the 14 posts it began with.
        assertEquals(14, server.posts.values().stream().filter(p -> "1".equals(p.topic)).count());
    }

    @Test
    public void reportTopicAndReply() throws Exception {
        TopicViewActivity topic = open("3");
        click(header(topic), R.id.report);
        post(nextStarted(topic), "广告帖");
        click(row(topic, 2), R.id.report);
        post(nextStarted(topic), "不友善");
        // Both reports arrive in click order and carry the reader's id 3, and the second one names
        // reply 11, the reply on row 2.
        assertEquals("[11 1 3 广告帖, 12 11 3 不友善]", server.reports.toString());
    }

    @Test
    public void adminMessagesTheAuthor() throws Exception {
        TopicViewActivity topic = open("1");
        click(header(topic), R.id.message);
        post(nextStarted(topic), "请注意版规");
        // The server records the admin's id 1, the author's id 2 and the text.
        assertEquals("[1 2 请注意版规]", server.messages.toString());
    }

    @Test
    public void emptyTextIsRefusedAndTheScreenStays() throws Exception {
        TopicViewActivity topic = open("3");
        click(topic.findViewById(R.id.comment), R.id.comment_hint);
        // Whitespace-only text counts as empty; post() returns on the toast because the screen
        // stays open.
        Activity screen = post(nextStarted(topic), " ");
        assertEquals("内容不能为空", toast());
        assertFalse(screen.isFinishing());
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Checks that the intent targets the expected screen before building it, so a wrong target
        // fails here and shows both class names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static <T extends CommonListActivity> T loaded(final T list) throws InterruptedException {
        // Lists load after opening, so callers wait for the first rows before reading or clicking
        // them.
        await(() -> !list.getData().isEmpty());
        return list;
    }

    @Test
    public void adminMovesTopicToAnotherBoard() throws Exception {
        TopicViewActivity topic = open("1");
        click(header(topic), R.id.itv_move_btn);
        // The topic id is kept in the move_id preference while a board is picked, and it is
        // cleared once the move is done.
        assertEquals("1", PrefHelper.getString("move_id", ""));
        Intent started = shadowOf(topic).getNextStartedActivityForResult().intent;
        SearchActivity search = start(SearchActivity.class, started);
        EditText keyword = search.findViewById(R.id.keyword);
        keyword.setText("问答");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Picks the first search hit. Its result then goes back to the topic, which opens the
        // chosen board with move_id=1, and the server moves topic 1 to board 2.
        loaded(search).getListView().performItemClick(null, 0, 0);
        answer(topic, started, search);
        SearchListActivity board = loaded(start(SearchListActivity.class, nextStarted(topic)));
        assertEquals(1, count("topic/list?board_id=2&move_id=1"));
        assertEquals("2", server.posts.get("1").board);
        assertEquals("求推荐 Java 入门书", board.getData().get(0).getString("title"));
        assertEquals("", PrefHelper.getString("move_id", ""));
    }

    @Test
    public void moveWithNothingPicked() throws Exception {
        TopicViewActivity topic = open("1");
        click(header(topic), R.id.itv_move_btn);
        Intent started = shadowOf(topic).getNextStartedActivityForResult().intent;
        SearchActivity search = start(SearchActivity.class, started);
        // Finishing without a pick hands back no chosen board, so the topic toasts an error and
        // still clears move_id.
        search.finish();
        answer(topic, started, search);
        assertEquals("数据出错！请重试！", toast());
        assertEquals("", PrefHelper.getString("move_id", ""));
    }

    @Test
    public void boardQuestionAndAdLinks() throws Exception {
        TopicViewActivity topic = open("3");
        View header = header(topic);
        click(header, R.id.board);
        SearchListActivity board = loaded(start(SearchListActivity.class, nextStarted(topic)));
        // The board list's row view is the TextView itself.
        assertEquals("求推荐 Java 入门书", ((android.widget.TextView) board.getAdapter().getView(0, null, board.getListView())).getText().toString());
        board.getListView().performItemClick(null, 0, 0);
        assertEquals("topic/view?topic_id=1", start(TopicViewActivity.class, nextStarted(board)).getIntent().getStringExtra("url"));
        click(header, R.id.question);
        assertEquals("topic/view?topic_id=2", start(TopicViewActivity.class, nextStarted(topic)).getIntent().getStringExtra("url"));
        click(header, R.id.ll_ad);
        Intent ad = nextStarted(topic);
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        // The ad opens as an ACTION_VIEW intent for server.base followed by "ad".
        assertEquals(server.base + "ad", ad.getDataString());
    }

    @Test
    public void avatarsOpenProfiles() throws Exception {
        TopicViewActivity topic = open("3");
        click(header(topic), R.id.avatar);
        final UserInfoActivity user = start(UserInfoActivity.class, nextStarted(topic));
        // The header avatar belongs to the author, and the profile screen shows the full nickname
        // and the level once they have loaded.
        await(() -> "楼主小明同学爱读书".equals(text(user.getWindow().getDecorView(), R.id.nick_name)));
        assertEquals("Lv5", text(user.getWindow().getDecorView(), R.id.level));
        click(row(topic, 3), R.id.avatar);
        // The avatar on row 3 opens ProfileSettingActivity for user 3, who is the signed-in user
        // here.
        assertEquals("user/info?id=3", start(ProfileSettingActivity.class, nextStarted(topic)).getIntent().getStringExtra("url"));
    }

    @Test
    public void imagesOpenFullView() throws Exception {
        TopicViewActivity topic = open("3");
        ViewGroup images = header(topic).findViewById(R.id.attaches);
        // Child 1 is the header's second image. The full view then holds an image tagged
        // img/2.png, and clicking that image retags it to img/1.png.
        images.getChildAt(1).performClick();
        FullImageViewActivity full = start(FullImageViewActivity.class, nextStarted(topic));
        ImageView image = full.getWindow().getDecorView().findViewWithTag(server.base + "img/2.png");
        image.performClick();
        assertEquals(server.base + "img/1.png", image.getTag());
        row(topic, 3).findViewById(R.id.image).performClick();
        // A reply's single image is passed as a one-item image_urls list.
        assertEquals("[" + server.base + "img/2.png]", nextStarted(topic).getStringArrayListExtra("image_urls").toString());
    }
}
