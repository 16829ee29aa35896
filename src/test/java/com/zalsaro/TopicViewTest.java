package com.zalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.zalsaro.activity.TopicViewActivity;
import com.zalsaro.network.JsonObject;

import org.junit.Test;

import java.util.Arrays;

public class TopicViewTest extends ForumTestBase {

    @Test
    public void opensTopic() throws Exception {
        TopicViewActivity activity = open("3");
        View header = header(activity);
        assertEquals("求推荐 Java 入门书", text(header, R.id.title));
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
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.groupContainer).getVisibility());
        assertEquals("全部回复", text(row(activity, 2), R.id.group));
        assertEquals("1楼", text(row(activity, 2), R.id.floor));
        assertEquals("14条回复", text(activity.findViewById(R.id.comment), R.id.comment_count));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        final TopicViewActivity activity = open("3");
        activity.d().setSelection(10);
        await(() -> activity.m().size() == 14);
        assertEquals(1, count("topic/view?topic_id=1&start=10"));
        assertEquals("12楼", text(row(activity, 13), R.id.floor));
    }

    @Test
    public void onlyAuthorAndReverseReload() throws Exception {
        final TopicViewActivity activity = open("3");
        click(header(activity), R.id.only_author);
        await(() -> activity.m().size() == 5);
        assertEquals(1, count("topic/view?topic_id=1&start=0&data_ver=0&only_user=2"));
        for (JsonObject reply : activity.m()) {
            assertEquals("2", reply.b("pub_user"));
        }
        click(header(activity), R.id.reverse);
        await(() -> "第13条回复".equals(activity.m().get(1).b("content")));
        assertEquals(1, count("topic/view?topic_id=1&start=0&data_ver=0&only_user=2&reverse=true"));
    }

    @Test
    public void scrollToTopImageShowsTheHeader() throws Exception {
        final ListView list = open("3").d();
        list.setSelection(5);
        await(() -> list.getFirstVisiblePosition() == 5);
        click(list.getRootView(), R.id.switch_image);
        await(() -> list.getFirstVisiblePosition() == 0);
    }

    @Test
    public void pagesReachAnalytics() throws Exception {
        MobclickAgent.events.clear();
        open("3");
        controller.pause();
        assertEquals(Arrays.asList("page start TopicViewActivity", "resume", "page end TopicViewActivity", "pause"), MobclickAgent.events);
    }

    @Test
    public void topicWithoutImagesLevelQuestionOrAdHidesThem() throws Exception {
        View header = header(open("2", "topic/view?topic_id=2", true));
        for (int id : new int[] {R.id.scroll, R.id.level, R.id.user_kind, R.id.question_container, R.id.ll_ad}) {
            assertEquals(View.GONE, header.findViewById(id).getVisibility());
        }
    }

    @Test
    public void unreachableServerIsToasted() throws Exception {
        server.stop();
        signIn("3");
        TopicViewActivity activity = org.robolectric.Robolectric.buildActivity(TopicViewActivity.class,
                new android.content.Intent().putExtra("url", "topic/view?topic_id=1").putExtra("reload", true)).setup().get();
        await(() -> "网络错误，请稍后重试".equals(toast()));
        assertTrue(activity.m().isEmpty());
    }
}
