/*
 * Checks the followed-topics screen against a local API server. Each test starts ApiServer, adds a
 * topic, creates a user with a mobile number and makes it current. It then follows the topic
 * through the app's own network API before building FocusTopicActivity. The first test unfollows
 * from the list row; the second opens the topic's comments from the row, pages through them,
 * publishes a comment and expects the reloaded list to page on to twelve.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FocusTopicTest {

    @Test
    public void followedTopicsListAndUnfollowingOneTakesItOff() {
        ApiServer.start();
        ApiServer.addTopic("t-focus", "省钱妙招", "说说你的省钱办法");
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13900000009");
        JZApp.setCurrentUser(user);
        // Following through the API directly means the screen opens with exactly one followed
        // topic.
        assertTrue(JZApp.getJzNetApi().attentionTopic("t-focus").blockingGet().isSuccess());

        try (ActivityController<FocusTopicActivity> controller =
                     Robolectric.buildActivity(FocusTopicActivity.class).setup()) {
            FocusTopicActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.paging_rv_topic);
            // Up to 100 idle rounds until the first row is laid out.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            assertEquals("省钱妙招", ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_title)).getText().toString());

            // The attention icon unfollows; the loop waits until the adapter count drops to one.
            list.getChildAt(0).findViewById(R.id.item_iv_attention).performClick();
            for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) {
                idle();
            }
            // only the footer with the contact rows is left
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void aFollowedTopicsCommentsPageOnAgainAfterACommentIsAdded() {
        ApiServer.start();
        ApiServer.addTopic("t-more", "记账打卡", "今天记账了吗");
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13900000010");
        JZApp.setCurrentUser(user);
        assertTrue(JZApp.getJzNetApi().attentionTopic("t-more").blockingGet().isSuccess());
        // eleven comments: a first page of ten and a second page
        for (int i = 1; i <= 11; i++) {
            // Each comment is published through the API and must succeed, so the detail screen has
            // exactly eleven to page through.
            assertTrue(JZApp.getJzNetApi().publishComment(MultipartBody.Part.createFormData("topicId", "t-more"),
                    MultipartBody.Part.createFormData("content", "打卡第" + i + "天"), new ArrayList<>()).blockingGet().isSuccess());
        }

        try (ActivityController<FocusTopicActivity> controller =
                     Robolectric.buildActivity(FocusTopicActivity.class).setup()) {
            RecyclerView topics = controller.get().findViewById(R.id.paging_rv_topic);
            MineTab.idleUntil(() -> topics.getChildCount() > 0);
            // Tapping the row records the intent for the topic's detail screen, which is then
            // built from it.
            topics.getChildAt(0).performClick();
            Intent open = shadowOf(controller.get()).getNextStartedActivity();
            try (ActivityController<TopicDetailActivity> detail = Robolectric.buildActivity(TopicDetailActivity.class, open).setup()) {
                RecyclerView comments = detail.get().findViewById(R.id.rv_list);
                // The adapter's data list is read once, and the waits below check its size.
                List<?> shown = ((BaseRecyclerAdapter<?>) comments.getAdapter()).getData();
                // scrolled to the end, the second page comes in
                MineTab.idleUntil(() -> scrolledToEnd(comments) && shown.size() == 11);
                // tv_publish leads to PublishCommentActivity, built from the intent the detail
                // screen recorded.
                detail.get().findViewById(R.id.tv_publish).performClick();
                try (ActivityController<PublishCommentActivity> publishing = Robolectric.buildActivity(PublishCommentActivity.class,
                        shadowOf(detail.get()).getNextStartedActivity()).setup()) {
                    ((EditText) publishing.get().findViewById(R.id.comment)).setText("打卡第12天");
                    publishing.get().findViewById(R.id.publish).performClick();
                    // The publish screen finishing is taken as the sign the comment was sent.
                    MineTab.idleUntil(publishing.get()::isFinishing);
                }
                // the list is loaded again from its first page; scrolled to the end, it pages on
                MineTab.waitFor(() -> scrolledToEnd(comments) && shown.size() == 12);
                assertEquals(12, shown.size());
            }
        }
    }

    /**
     * Scrolls far down as a side effect and always returns true, so placed first in a wait
     * condition it scrolls on every check and lets the list reach its end and ask for the next
     * page.
     */
    private static boolean scrolledToEnd(RecyclerView list) {
        list.scrollBy(0, 10000);
        return true;
    }
}
