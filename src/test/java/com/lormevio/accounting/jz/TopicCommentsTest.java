/*
 * Tests the topic screens against a local API server, started once for the whole class. Each test
 * signs a user in by setting the app's current user, with no server call. It seeds a topic on the
 * server and comments through the app's net API, then opens a topic screen with Robolectric.
 * `MineTab.idleUntil` waits for the loaded text and fails the test if it never appears. The server
 * is shared, so every test uses its own topic id (T1 to T4) and its own user ids.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.findText;
import static com.lormevio.accounting.jz.MineTab.idle;
import static com.lormevio.accounting.jz.MineTab.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CommentInfo;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TopicCommentsTest {

    /**
     * Runs once before all the tests, so topics and posts from earlier tests stay on the server.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void aTopicShowsItsComments() {
        // The comment posted next belongs to whoever is signed in. The server lists posts as
        // "userId: text", as the next test asserts.
        signIn("topic-a", "13800001001");
        ApiServer.addTopic("T1", "省钱妙招", "说说你的省钱办法");
        comment("T1", "每天记账");
        try (ActivityController<TopicDetailActivity> controller = Robolectric.buildActivity(TopicDetailActivity.class,
                TopicDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "T1")).setup()) {
            View root = controller.get().getWindow().getDecorView();
            // Waiting for the comment's text also means the topic has loaded before its title and
            // participant label are read.
            idleUntil(() -> findText(root, "每天记账") != null);
            assertEquals("省钱妙招", ((TextView) root.findViewById(R.id.tv_topic_title)).getText().toString());
            // One comment from one user gives a participant count of 1.
            assertEquals("1人参与", ((TextView) root.findViewById(R.id.tv_part_num)).getText().toString());
        }
    }

    @Test
    public void aPublishedCommentShowsInTheTopic() {
        signIn("topic-b", "13800001002");
        ApiServer.addTopic("T2", "记账打卡", "今天记账了吗");
        try (ActivityController<TopicDetailActivity> controller = Robolectric.buildActivity(TopicDetailActivity.class,
                TopicDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "T2")).setup()) {
            TopicDetailActivity detail = controller.get();
            // The publish tap comes only after the topic's title has loaded.
            idleUntil(() -> "记账打卡".contentEquals(((TextView) detail.findViewById(R.id.tv_topic_title)).getText()));
            detail.findViewById(R.id.tv_publish).performClick();
            // The tap only records an intent. It is replayed into its own controller, which is
            // closed before the detail screen is checked again.
            Intent publish = shadowOf(detail).getNextStartedActivity();
            try (ActivityController<PublishCommentActivity> publishing =
                         Robolectric.buildActivity(PublishCommentActivity.class, publish).setup()) {
                Activity screen = publishing.get();
                ((EditText) screen.findViewById(R.id.comment)).setText("坚持记账第一天");
                screen.findViewById(R.id.publish).performClick();
                // The publish screen finishes after posting; `idleUntil` fails the test if it
                // never does.
                idleUntil(screen::isFinishing);
                // The result code the publish screen sets on success is 1000.
                assertEquals(1000, shadowOf(screen).getResultCode());
            }
            View root = detail.getWindow().getDecorView();
            // The detail screen must show the new comment. The server must then hold exactly that
            // one post, attributed to the signed-in user.
            idleUntil(() -> findText(root, "坚持记账第一天") != null);
            assertEquals("[topic-b: 坚持记账第一天]", ApiServer.topicPosts("T2").toString());
        }
    }

    @Test
    public void anEmptyCommentIsNotPublished() {
        signIn("topic-c", "13800001003");
        ApiServer.addTopic("T3", "小目标", "写下你的小目标");
        try (ActivityController<PublishCommentActivity> controller = Robolectric.buildActivity(PublishCommentActivity.class,
                PublishCommentActivity.createIntent(RuntimeEnvironment.getApplication(), "T3")).setup()) {
            PublishCommentActivity screen = controller.get();
            ((EditText) screen.findViewById(R.id.comment)).setText("");
            // A single idle gives the empty publish a chance to act. The screen must then still be
            // open, its button still enabled, and nothing posted to T3.
            screen.findViewById(R.id.publish).performClick();
            idle();
            assertFalse(screen.isFinishing());
            assertTrue(screen.findViewById(R.id.publish).isEnabled());
            assertTrue(ApiServer.topicPosts("T3").isEmpty());
        }
    }

    @Test
    public void aPraiseIsCountedOncePerUser() {
        signIn("topic-d", "13800001004");
        ApiServer.addTopic("T4", "晒账单", "晒晒你的月账单");
        comment("T4", "这个月结余五百");
        // Reads the comment back through the API to get its id. The first list item is the only
        // comment on T4.
        CommentInfo posted = JZApp.getJzNetApi().getTopicComments("T4", 10, 1, 2).blockingGet().getData().getList().get(0);
        // The praise comes from a second user, not from the comment's author.
        signIn("topic-e", "13800001005");
        try (ActivityController<TopicCommentActivity> controller = Robolectric.buildActivity(TopicCommentActivity.class,
                TopicCommentActivity.createIntent(RuntimeEnvironment.getApplication(), posted.getCommentId())).setup()) {
            TopicCommentActivity screen = controller.get();
            // The count view is looked up from the window's root view, not inside the list, so it
            // is found wherever the comment item sits.
            TextView count = screen.findViewById(R.id.prv_topic_comment).getRootView().findViewById(R.id.tv_item_praiseNum);
            idleUntil(() -> "这个月结余五百".contentEquals(((TextView) count.getRootView().findViewById(R.id.tv_commentContent)).getText()));
            View praise = count.getRootView().findViewById(R.id.ctv_item_praise);
            praise.performClick();
            // One tap raises the count to "1" and the count becomes visible.
            idleUntil(() -> "1".contentEquals(count.getText()));
            assertEquals(View.VISIBLE, count.getVisibility());

            // a second tap takes the user's praise back
            praise.performClick();
            // The second tap must bring the count to "0", and a zero count is hidden as INVISIBLE
            // rather than GONE.
            idleUntil(() -> "0".contentEquals(count.getText()));
            assertEquals(View.INVISIBLE, count.getVisibility());
        }
    }

    /**
     * Builds a local user whose extra data points back to it, sets its phone and makes it the
     * current user.
     */
    private static void signIn(String userId, String phone) {
        User user = new User(userId);
        user.setUserExtra(new UserExtra(user));
        user.setMobileNo(phone);
        JZApp.setCurrentUser(user);
    }

    /**
     * Posts a comment with no images as the current user, and fails the test unless the server
     * reports success.
     */
    private static void comment(String topicId, String text) {
        assertTrue(JZApp.getJzNetApi().publishComment(MultipartBody.Part.createFormData("topicId", topicId),
                MultipartBody.Part.createFormData("content", text), new ArrayList<>()).blockingGet().isSuccess());
    }
}
