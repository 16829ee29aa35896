/*
 * Tests the topic screen against a freshly started server: what the header, reply rows and bottom
 * bar show, plus paging, filtering and reversing. It also covers every action the screen offers,
 * each checked both on screen and through the requests or records the server holds afterwards. The
 * first page of topic 1 has ten rows, two pinned ones followed by floor 1.
 */
package com.zalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsaro.activity.TopicViewActivity;
import com.zalsaro.network.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The topic screen: what it shows, and what a reader, the author and an admin do there. */
public class TopicViewTest extends ForumTestBase {

    @Test
    public void opensTopic() throws Exception {
        TopicViewActivity activity = open("3");
        View header = header(activity);
        assertEquals("求推荐 Java 入门书", text(header, R.id.title));
        // The header cuts the nickname to eight characters, while the profile screen shows all
        // nine.
        assertEquals("楼主小明同学爱读", text(header, R.id.nick_name));
        assertEquals("Lv5", text(header, R.id.level));
        assertEquals(R.drawable.user_gender_male, shadowOf(header.findViewById(R.id.gender).getBackground()).getCreatedFromResId());
        assertEquals("大家好，想学编程，有什么好书推荐？", text(header, R.id.content));
        assertEquals(2, ((ViewGroup) header.findViewById(R.id.attaches)).getChildCount());
        assertEquals("综合讨论 >", text(header, R.id.board));
        assertEquals(View.VISIBLE, header.findViewById(R.id.question_container).getVisibility());
        assertEquals("秋季读书会报名中", text(header, R.id.tv_ad));
        View top = row(activity, 0);
        assertEquals("置顶回复", text(top, R.id.group));
        assertEquals(View.GONE, top.findViewById(R.id.floor).getVisibility());
        // Row 1 shares row 0's group, so its group heading is hidden.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.groupContainer).getVisibility());
        assertEquals("全部回复", text(row(activity, 2), R.id.group));
        // Floors start at 1 on the first row after the pinned ones.
        assertEquals("1楼", text(row(activity, 2), R.id.floor));
        assertEquals("14条回复", text(activity.findViewById(R.id.comment), R.id.comment_count));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        final TopicViewActivity activity = open("3");
        // Selecting row 10 reaches the end of the first ten rows and asks for start=10. The data
        // then grows to 14, and row 13 is floor 12 because two pinned rows come first.
        activity.getListView().setSelection(10);
        await(() -> activity.getData().size() == 14);
        assertEquals(1, count("topic/view?topic_id=1&start=10"));
        assertEquals("12楼", text(row(activity, 13), R.id.floor));
    }

    @Test
    public void onlyAuthorAndReverseReload() throws Exception {
        final TopicViewActivity activity = open("3");
        click(header(activity), R.id.only_author);
        await(() -> activity.getData().size() == 5);
        // The filter reloads from start 0 with only_user=2, leaving five rows, all by user 2.
        assertEquals(1, count("topic/view?topic_id=1&start=0&data_ver=0&only_user=2"));
        for (JsonObject reply : activity.getData()) {
            assertEquals("2", reply.getString("pub_user"));
        }
        click(header(activity), R.id.reverse);
        await(() -> "第13条回复".equals(activity.getData().get(1).getString("content")));
        // Reversing keeps the author filter and adds reverse=true to the same request.
        assertEquals(1, count("topic/view?topic_id=1&start=0&data_ver=0&only_user=2&reverse=true"));
    }

    @Test
    public void scrollToTopImageShowsTheHeader() throws Exception {
        final ListView list = open("3").getListView();
        list.setSelection(5);
        // After scrolling down, the bottom bar's switch image scrolls the list back to position 0.
        await(() -> list.getFirstVisiblePosition() == 5);
        click(list.getRootView(), R.id.switch_image);
        await(() -> list.getFirstVisiblePosition() == 0);
    }

    @Test
    public void topicWithoutImagesLevelQuestionOrAdHidesThem() throws Exception {
        View header = header(open("2", "topic/view?topic_id=2", true));
        // Topic 2 has no images, level, user kind, question or ad, and each of their views is
        // gone.
        for (int id : new int[] {R.id.scroll, R.id.level, R.id.user_kind, R.id.question_container, R.id.ll_ad}) {
            assertEquals(View.GONE, header.findViewById(id).getVisibility());
        }
    }

    @Test
    public void unreachableServerIsToasted() throws Exception {
        // The server is stopped before opening, so the first load fails.
        server.stop();
        signIn("3");
        // The intent has no component of its own; buildActivity supplies the activity class.
        TopicViewActivity activity = org.robolectric.Robolectric.buildActivity(TopicViewActivity.class,
                new android.content.Intent().putExtra("url", "topic/view?topic_id=1").putExtra("reload", true)).setup().get();
        await(() -> "网络错误，请稍后重试".equals(toast()));
        assertTrue(activity.getData().isEmpty());
    }

    private static void confirm() {
        // Clicks the latest dialog's positive button and runs the work that click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markFromTheMenuAndReopen() throws Exception {
        TopicViewActivity activity = open("3");
        shadowOf(activity).clickMenuItem(R.string.topic_menu_item_mark);
        await(() -> "收藏成功".equals(toast()));
        assertEquals(1, count("topic/mark?topic_id=1&value=true&notify=true&user_id=3"));
        assertEquals("已关注", text(header(activity), R.id.notify));
        // Reopening without reload, which may serve a cached answer, must still show the followed
        // state.
        assertEquals("已关注", text(header(open("3", "topic/view?topic_id=1", false)), R.id.notify));
        // A second click on the menu item unmarks the topic.
        shadowOf(activity).clickMenuItem(R.string.topic_menu_item_mark);
        await(() -> "已取消收藏".equals(toast()));
        assertEquals("+ 关注本帖", text(header(activity), R.id.notify));
    }

    @Test
    public void followButton() throws Exception {
        TopicViewActivity activity = open("3");
        click(header(activity), R.id.notify);
        // The label changes before any answer arrives. The request sends value=false, and the
        // answer sets the label back to 已关注 along with a toast.
        assertEquals("+ 关注本帖", text(header(activity), R.id.notify));
        await(() -> "已关注本帖".equals(toast()));
        assertEquals(1, count("topic/mark?topic_id=1&value=false&notify=true"));
        assertEquals("已关注", text(header(activity), R.id.notify));
    }

    @Test
    public void likeAndUnlikeTopicAndReply() throws Exception {
        TopicViewActivity activity = open("3");
        View header = header(activity);
        click(header, R.id.like);
        // The count moves from 5 to 6 before the request is seen, and back to 5 on the second
        // click.
        assertEquals("6", text(header, R.id.like));
        awaitRequest("topic/likeTopic?topic_id=1&value=true");
        click(header, R.id.like);
        assertEquals("5", text(header, R.id.like));
        awaitRequest("topic/likeTopic?topic_id=1&value=false");
        View reply = row(activity, 2);
        click(reply, R.id.like);
        assertEquals("6", text(reply, R.id.like));
        awaitRequest("topic/likeReply?reply_id=11&value=true");
        // A fresh open shows reply 11's new count of 6, so the server kept the like.
        assertEquals("6", text(row(open("3"), 2), R.id.like));
    }

    @Test
    public void authorDeletesTopic() throws Exception {
        TopicViewActivity activity = open("2");
        click(header(activity), R.id.delete);
        confirm();
        await(() -> "删除成功".equals(toast()));
        assertTrue(activity.isFinishing());
        // The confirmed delete removes topic 1 from the server and closes the screen.
        assertEquals(null, server.posts.get("1"));
    }

    @Test
    public void authorDeletesReply() throws Exception {
        TopicViewActivity activity = open("2");
        click(row(activity, 2), R.id.delete);
        confirm();
        // The row leaves the ten loaded rows at once, before the answer arrives; the bar's count
        // then drops from 14 to 13.
        assertEquals(9, activity.getData().size());
        await(() -> "删除成功".equals(toast()));
        assertEquals("13条回复", text(activity.findViewById(R.id.comment), R.id.comment_count));
    }

    @Test
    public void serverRefusesDeleteByOthers() throws Exception {
        TopicViewActivity activity = open("1");
        // User 1 opened the screen as admin, so the delete button is there, but the server no
        // longer treats user 1 as admin.
        server.users.get("1").admin = false;
        click(row(activity, 2), R.id.delete);
        confirm();
        await(() -> "只有作者或管理员可以删除".equals(toast()));
        assertTrue(server.posts.containsKey("11"));
    }

    @Test
    public void adminOccupies() throws Exception {
        TopicViewActivity activity = open("1");
        View header = header(activity);
        // The reply button's label shows who answers: 我来答 when nobody does, 我在答 for the current
        // admin, and 有人答 for another user.
        assertEquals("我来答", text(header, R.id.itv_reply_btn));
        click(header, R.id.itv_reply_btn);
        assertEquals("我在答", text(header, R.id.itv_reply_btn));
        awaitRequest("topic/occupy?value=1&topic_id=1");
        click(header, R.id.itv_reply_btn);
        awaitRequest("topic/occupy?value=0&topic_id=1");
        assertEquals("我来答", text(header, R.id.itv_reply_btn));
        // This is set on the server after the screen opened, so only a fresh open shows it.
        server.posts.get("1").occupy = "2";
        assertEquals("有人答", text(header(open("1")), R.id.itv_reply_btn));
    }

    @Test
    public void shareWhenEnabled() throws Exception {
        // Turns on the show_share_topic preference before opening.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_share_topic", true).apply();
        TopicViewActivity activity = open("3");
        shadowOf(activity).clickMenuItem(R.string.topic_menu_item_share);
        // The test waits because the share intent may be started later than the click.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent wraps the share intent, whose text is the title, a space and the
        // topic's full URL.
        Intent shared = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("求推荐 Java 入门书 " + server.base + "topic/view?topic_id=1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressCopies() throws Exception {
        TopicViewActivity activity = open("3");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Long-pressing copies the view's text and shows a toast.
        assertTrue(header(activity).findViewById(R.id.title).performLongClick());
        assertEquals("求推荐 Java 入门书", clipboard.getText().toString());
        assertEquals("已复制到剪贴板", toast());
        assertTrue(row(activity, 2).findViewById(R.id.content).performLongClick());
        assertEquals("第1条回复", clipboard.getText().toString());
    }
}
