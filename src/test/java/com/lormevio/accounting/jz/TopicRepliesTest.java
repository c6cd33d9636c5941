/*
 * Tests replies to topic comments against the local API server, which is started once for the
 * class. Through the app's net API, each test seeds a topic, a comment and replies as one or more
 * users. It then signs in as another user and drives the topic detail screen or a comment's reply
 * screen. The file keeps its own `findText`, which matches only views that are shown, so rows
 * taken off the screen count as gone. Its `waitFor` fails the test on timeout. Its `idle` sleeps
 * 50 ms and then advances the main looper's clock by 250 ms, so posts delayed up to that long also
 * run.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TopicRepliesTest {

    /**
     * Server state lasts across tests, so each test uses its own topic (R1 to R3) and its own user
     * ids.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void aReplyFromTheTopicShowsUnderTheCommentWithTheOneBeforeIt() {
        ApiServer.addTopic("R1", "理财心得", "分享理财经验");
        signIn("reply-a", "13800002001");
        // `comment` returns the new comment's id, which the replies below attach to.
        String commentId = comment("R1", "基金定投三年了");
        reply(commentId, "第一条回复");
        reply(commentId, "第二条回复");
        // After the switch, the reply typed on screen is posted as reply-b, while the two seeded
        // replies stay reply-a's.
        signIn("reply-b", "13800002002");
        try (ActivityController<TopicDetailActivity> controller = Robolectric.buildActivity(TopicDetailActivity.class,
                TopicDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "R1")).setup()) {
            TopicDetailActivity detail = controller.get();
            View root = detail.getWindow().getDecorView();
            waitFor(() -> findText(root, "基金定投三年了") != null);
            // `rowOf` climbs from the matched text to its list row. Tapping the row opens a
            // dialog, and its tv_topic_comment entry leads to the reply input on the detail
            // screen.
            rowOf(findText(root, "基金定投三年了")).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_topic_comment).performClick();
            idle();
            ((EditText) detail.findViewById(R.id.et_topic_comment)).setText("第三条回复");
            detail.findViewById(R.id.tv_comment_send).performClick();
            // the comment keeps its latest two replies
            waitFor(() -> findText(root, "reply-b : 第三条回复") != null);
            // After the third reply, reply-a's first reply is no longer shown and the second one
            // still is. Replies under a comment read "user : text", with spaces around the colon.
            assertNull(findText(root, "reply-a : 第一条回复"));
            assertNotNull(findText(root, "reply-a : 第二条回复"));
        }
    }

    @Test
    public void deletingOwnReplyTakesItsRowAway() {
        ApiServer.addTopic("R2", "省钱小窍门", "你有什么窍门");
        signIn("reply-c", "13800002003");
        String commentId = comment("R2", "自己做饭");
        // One reply is by the comment's author, reply-c. The next reply, by reply-d, is the
        // signed-in user's own, and only that one is deleted.
        reply(commentId, "别人的回复");
        signIn("reply-d", "13800002004");
        reply(commentId, "我的回复");
        try (ActivityController<TopicCommentActivity> controller = Robolectric.buildActivity(TopicCommentActivity.class,
                TopicCommentActivity.createIntent(RuntimeEnvironment.getApplication(), commentId)).setup()) {
            View root = controller.get().getWindow().getDecorView();
            waitFor(() -> findText(root, "我的回复") != null);
            // Tapping the user's own reply opens a dialog with a delete entry. Tapping delete
            // opens a second, confirming dialog, which then becomes the latest dialog.
            findText(root, "我的回复").performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_reply_delete).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            findText(confirm.getWindow().getDecorView(), "删除").performClick();
            // The row counts as gone once its text is no longer shown. The server must then hold
            // the comment and the other user's reply, and nothing else.
            waitFor(() -> findText(root, "我的回复") == null);
            assertNotNull(findText(root, "别人的回复"));
            assertEquals("[reply-c: 自己做饭, reply-c: 别人的回复]", ApiServer.topicPosts("R2").toString());
        }
    }

    /**
     * 回复 on a comment of the topic's list opens its replies: an empty reply is refused there, a typed one is
     * posted and shown under the comment, and praising the comment counts it.
     */
    @Test
    public void aCommentsRepliesOpenFromTheTopicList() {
        ApiServer.addTopic("R3", "存钱计划", "你的存钱计划");
        signIn("reply-e", "13800002005");
        comment("R3", "每月存一千");
        signIn("reply-f", "13800002006");
        try (ActivityController<TopicDetailActivity> controller = Robolectric.buildActivity(TopicDetailActivity.class,
                TopicDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "R3")).setup()) {
            TopicDetailActivity detail = controller.get();
            View root = detail.getWindow().getDecorView();
            // The label "回复 0" stands for a comment with no replies yet. Tapping it starts the
            // reply screen, whose intent is replayed into its own controller.
            waitFor(() -> findText(root, "回复 0") != null);
            findText(root, "回复 0").performClick();
            try (ActivityController<TopicCommentActivity> replies = Robolectric.buildActivity(TopicCommentActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup()) {
                TopicCommentActivity screen = replies.get();
                View page = screen.getWindow().getDecorView();
                waitFor(() -> findText(page, "每月存一千") != null);

                // Sends with the input left empty. The toast must show the refusal and the server
                // must still hold only the comment.
                screen.findViewById(R.id.tv_comment_send).performClick();
                idle();
                assertEquals("输入内容不可以为空", ShadowToast.getTextOfLatestToast());
                assertEquals("[reply-e: 每月存一千]", ApiServer.topicPosts("R3").toString());

                page.findViewById(R.id.iv_item_comment).performClick();
                ((EditText) screen.findViewById(R.id.et_topic_comment)).setText("我也在存");
                screen.findViewById(R.id.tv_comment_send).performClick();
                // The search covers only the list, so the input field, itself a TextView, cannot
                // match the typed text.
                View list = screen.findViewById(R.id.prv_topic_comment);
                waitFor(() -> findText(list, "我也在存") != null);
                assertEquals("[reply-e: 每月存一千, reply-f: 我也在存]", ApiServer.topicPosts("R3").toString());

                // The praise count is read from the reply screen's comment header. Tapping praise
                // must bring it to "1".
                TextView praised = page.findViewById(R.id.tv_item_praiseNum);
                page.findViewById(R.id.ctv_item_praise).performClick();
                waitFor(() -> "1".contentEquals(praised.getText()));
            }
            // After the reply screen closes, the detail screen must show the new reply under the
            // comment, in "user : text" form.
            waitFor(() -> findText(root, "reply-f : 我也在存") != null);
        }
    }

    /**
     * Sets the current user locally, with its extra data and phone; nothing is sent to the server.
     */
    private static void signIn(String userId, String phone) {
        User user = new User(userId);
        user.setUserExtra(new UserExtra(user));
        user.setMobileNo(phone);
        JZApp.setCurrentUser(user);
    }

    /**
     * Posts the comment, then reads back the first listed comment's id. Every test posts one
     * comment per topic, so that is the one just posted.
     */
    private static String comment(String topicId, String text) {
        assertTrue(JZApp.getJzNetApi().publishComment(MultipartBody.Part.createFormData("topicId", topicId),
                MultipartBody.Part.createFormData("content", text), new ArrayList<>()).blockingGet().isSuccess());
        return JZApp.getJzNetApi().getTopicComments(topicId, 10, 1, 2).blockingGet().getData().getList().get(0).getCommentId();
    }

    /**
     * Fails the test unless the server reports the reply as posted.
     */
    private static void reply(String id, String text) {
        assertTrue(JZApp.getJzNetApi().replyComment(id, text).blockingGet().isSuccess());
    }

    /**
     * Climbs parents until the parent is a RecyclerView. If no ancestor is one, the climb reaches
     * a parent that is not a View and the cast throws.
     */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth first, returns the first shown TextView whose text equals the given string, or null if
     * none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles up to 200 times, about 10 s of sleeps, stopping early once the condition holds, then
     * asserts it.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The real 50 ms sleep lets worker threads move on. `idleFor` then runs the main looper with
     * its clock advanced by 250 ms, so posts delayed up to that long run too.
     */
    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
}
