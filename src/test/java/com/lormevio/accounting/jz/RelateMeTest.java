/*
 * Runs the bell's screen against local API and ad servers started once for the class, with screens
 * opened through the Screens rule and MineTab helpers. The first test registers a user and stores
 * a pushed message, a topic comment and two notices about it. It then follows the bell from the
 * mine tab through the pushed list, the comment thread and a delete with confirmation. The second
 * stores eight praise notices, four of them read, and scrolls to check reused rows; the third
 * points the API url at a closed port.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.findText;
import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import okhttp3.MultipartBody;

import adservice.AdServer;
import server.ApiServer;

/** The bell's screen: the messages pushed to everyone, and the comments and praise on the user's posts. */
@RunWith(RobolectricTestRunner.class)
public class RelateMeTest {

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void theBellListsPushedMessagesAndMessagesAboutMyPostsAndOneIsDeleted() {
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        // register leaves the login screen, and backFromLogin returns the mine fragment that the
        // rest of the test uses in place of the first one.
        mine = MineTab.backFromLogin(mine, MineTab.register(screens, mine, "13700137001", "abc123"));
        String userId = JZApp.getCurrentUserId();
        ApiServer.pushMessage("记账赢好礼", "https://example.com/gift");
        ApiServer.addTopic("t-save", "省钱妙招", "说说你的省钱办法");
        String post = "每天带饭，一个月省下600元";
        assertTrue(JZApp.getJzNetApi().publishComment(MultipartBody.Part.createFormData("topicId", "t-save"),
                MultipartBody.Part.createFormData("content", post), new ArrayList<>()).blockingGet().isSuccess());
        // The comment just posted is the first one listed, and its id ties both notices to it.
        String commentId = JZApp.getJzNetApi().getTopicComments("t-save", 10, 1, 2).blockingGet().getData().getList().get(0).getCommentId();
        // Two notices about that comment: type 2 with reply text, then type 1 with none; the
        // later, type 1, is listed first and shown as 赞了我.
        ApiServer.notifyUser(userId, 2, "小鱼", "说得好", post, commentId);
        ApiServer.notifyUser(userId, 1, "阿花", null, post, commentId);

        mine.getView().findViewById(R.id.new_message).performClick();
        Intent bell = MineTab.nextScreen(mine.getActivity());
        assertEquals(PushMessageActivity.class.getName(), bell.getComponent().getClassName());
        PushMessageActivity messages = screens.open(PushMessageActivity.class, bell);
        RecyclerView pushed = messages.findViewById(R.id.push_message_list);
        // Exactly one pushed message must be laid out.
        waitForRows(pushed, 1);
        assertEquals("记账赢好礼", text(pushed.getChildAt(0), R.id.tv_message_title));
        // Tapping the pushed message's content opens its link, passed as WEBPAGE_URL.
        pushed.getChildAt(0).findViewById(R.id.layout_push_content).performClick();
        assertEquals("https://example.com/gift", MineTab.nextScreen(messages).getStringExtra("WEBPAGE_URL"));
        // The notices about the user's posts sit in a separate list inside relate_me_container.
        RecyclerView list = messages.findViewById(R.id.relate_me_container).findViewById(R.id.recyclerView);
        waitForRows(list, 2);
        assertEquals("赞了我", text(list.getChildAt(0), R.id.tv_content));
        assertEquals("说得好", text(list.getChildAt(1), R.id.tv_content));

        // the message about the comment opens the comment, with the reply it tells of
        list.getChildAt(1).findViewById(R.id.tv_source_msg).performClick();
        Intent thread = MineTab.nextScreen(messages);
        assertEquals(TopicCommentActivity.class.getName(), thread.getComponent().getClassName());
        View comment = screens.open(TopicCommentActivity.class, thread).getWindow().getDecorView();
        MineTab.waitFor(() -> findText(comment, post) != null && findText(comment, "说得好") != null);
        assertNotNull(findText(comment, post));
        assertNotNull(findText(comment, "说得好"));
        // The thread must load without the toast that says the comment was deleted.
        assertNotEquals("评论已删除", ShadowToast.getTextOfLatestToast());

        // A tap on the row opens a dialog whose delete option leads to a confirmation.
        list.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reply_delete).performClick();
        idle();
        // the confirmation (the main screen may have put its gesture-lock offer over it since)
        View delete = null;
        // Keeps the 删除 text of the last showing ConfirmDialog among all dialogs shown, so the
        // confirmation is found even if another dialog was shown after it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            delete = dialog instanceof ConfirmDialog && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), "删除") : delete;
        }
        delete.performClick();
        // Waits until the list drops to one row.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // The server also holds only one notice, so the delete reached it and not just the list.
        assertEquals(1, JZApp.getJzNetApi().getRelateMeMessages(10, 1).blockingGet().getResult().getList().size());
    }

    /** Praise read earlier is gray; the unread praise below it keeps the plain colour when scrolled into a reused row. */
    @Test
    public void unreadMessagesScrolledUnderReadOnesAreNotGray() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        ApiServer.addTopic("t-save", "省钱妙招", "说说你的省钱办法");
        String post = "每天带饭，一个月省下600元";
        JZApp.getJzNetApi().publishComment(MultipartBody.Part.createFormData("topicId", "t-save"),
                MultipartBody.Part.createFormData("content", post), new ArrayList<>()).blockingGet();
        String commentId = JZApp.getJzNetApi().getTopicComments("t-save", 10, 1, 2).blockingGet().getData().getList().get(0).getCommentId();
        for (int i = 0; i < 8; i++) {
            String id = ApiServer.notifyUser(userId, 1, "阿花" + i, null, post, commentId);
            if (i >= 4) {
                // the newest four, listed first, were read before
                JZApp.getJzNetApi().markMessageRead(id).blockingGet();
            }
        }
        PushMessageActivity messages = screens.open(PushMessageActivity.class, null);
        RecyclerView list = messages.findViewById(R.id.relate_me_container).findViewById(R.id.recyclerView);
        MineTab.waitFor(() -> list.getChildCount() > 0);
        // The colour unread rows are expected to keep.
        int plain = ContextCompat.getColor(messages, R.color.text_primary);
        // Twenty steps of 150 px, 3000 in all, push rows off the top so they are reused below;
        // after each step every laid-out row at adapter position 4 or more, the unread ones, must
        // have the plain colour, and the row's nickname is the failure message.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 150);
            idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (list.getChildAdapterPosition(row) >= 4) {
                    assertEquals(text(row, R.id.tv_nickname), plain, ((TextView) row.findViewById(R.id.tv_content)).getCurrentTextColor());
                }
            }
        }
    }

    /** The main screen fetches the messages as it opens; with the server out of reach that fetch fails and the app goes on. */
    @Test
    public void theMainScreenOpensWhileTheServerIsOutOfReach() throws IOException {
        // Saved so the real API url can be put back afterwards.
        String server = System.getProperty("jz.api.url");
        // Binding port 0 gets a free port, and closing the socket on leaving the try leaves the
        // app's url on a loopback port with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("jz.api.url", "http://127.0.0.1:" + free.getLocalPort() + "/");
        }
        // what the app's handlers throw and nobody handles (on a phone, the app ends)
        List<Throwable> unhandled = new ArrayList<>();
        // Errors RxJava cannot deliver go into this list instead of the default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            JZApp.setCurrentUser(null);
            MineTab.open(screens);
            // Waits until an unhandled error arrives or something is logged under the
            // MessageDataHelper tag, taken as the fetch having failed.
            MineTab.waitFor(() -> !unhandled.isEmpty() || !ShadowLog.getLogsForTag("MessageDataHelper").isEmpty());
        } finally {
            // The handler and url are reset even if the wait throws, so later tests reach the real
            // server.
            RxJavaPlugins.setErrorHandler(null);
            System.setProperty("jz.api.url", server);
        }
        // Compares the list's text to [] so a failure prints the errors that were caught.
        assertEquals("[]", unhandled.toString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idles up to 100 rounds until exactly rows children are laid out, then asserts that count; a
     * list that settles on another count fails here.
     */
    private static void waitForRows(RecyclerView list, int rows) {
        for (int i = 0; i < 100 && list.getChildCount() != rows; i++) {
            idle();
        }
        assertEquals(rows, list.getChildCount());
    }
}
