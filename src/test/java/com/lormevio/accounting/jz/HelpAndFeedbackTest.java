/*
 * Holds two tests of the help and feedback screen. The first opens the main screen and drains the
 * activities it starts on launch. It then follows the Mine tab's help row and sends three
 * proposals through suggest: a blank one is refused, and the server keeps the other two in order
 * with content, contact and user id. The second sets a user with a mobile number by hand. It
 * checks that the contact-service button launches the chat activity with a clientInfo map carrying
 * that user's id and tel.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import adservice.AdServer;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Both servers are started once, before the main screen opens and before any proposal is sent.
     */
    @BeforeClass
    public static void startServers() {
        ApiServer.start();
        AdServer.start();
    }

    /** 我的 → 帮助与反馈 → 意见反馈: an empty proposal is refused by the screen, two are sent and kept. */
    @Test
    public void proposalsSentFromTheMineTabReachTheServer() {
        JZApp.setCurrentUser(null);
        MainActivity main = screens.open(MainActivity.class, null);
        MineFragment mine = MineTab.show(main);
        // Activities started while the main screen launched are drained, so the next one read is
        // the help screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            idle();
        }
        MineTab.row(mine, MineMenuAdapter.HELP_FEEDBACK_TITLE).performClick();
        HelpAndFeedbackActivity help = screens.open(HelpAndFeedbackActivity.class, shadowOf(main).getNextStartedActivity());

        // Content of only spaces counts as empty after trimming and must be refused.
        suggest(help, "  ", "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        suggest(help, "希望报表能按周统计", "13800000003");
        assertEquals("谢谢你的反馈", ShadowToast.getTextOfLatestToast());
        suggest(help, "记账提醒能选铃声", "");

        List<Map<String, String>> kept = ApiServer.proposals();
        assertEquals(2, kept.size());
        assertEquals("希望报表能按周统计", kept.get(0).get("ccontent"));
        assertEquals("13800000003", kept.get(0).get("ccontact"));
        assertEquals(JZApp.getCurrentUserId(), kept.get(0).get("cuserid"));
        assertEquals("记账提醒能选铃声", kept.get(1).get("ccontent"));
    }

    /** Opens the suggestion screen from help, types the proposal and its contact, and sends it. */
    private void suggest(HelpAndFeedbackActivity help, String content, String contact) {
        help.findViewById(R.id.tv_suggest).performClick();
        SuggestActivity screen = screens.open(SuggestActivity.class, shadowOf(help).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.suggest_content)).setText(content);
        ((EditText) screen.findViewById(R.id.suggest_contact)).setText(contact);
        screen.findViewById(R.id.suggest_submit).performClick();
        // Only non-blank content is waited for, up to 100 idle rounds until the screen finishes;
        // blank content is expected to leave the screen open.
        for (int i = 0; i < 100 && !content.trim().isEmpty() && !screen.isFinishing(); i++) {
            idle();
        }
        assertEquals(!content.trim().isEmpty(), screen.isFinishing());
    }

    @Test
    public void helpOpensTheServiceChatWithTheUser() {
        // The user is built by hand instead of reset, so the values in the chat info are known.
        User user = new User("help-user-1");
        user.setUserExtra(new UserExtra(user));
        user.setMobileNo("13800000002");
        JZApp.setCurrentUser(user);
        try (ActivityController<HelpAndFeedbackActivity> controller =
                     Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup()) {
            controller.get().findViewById(R.id.tv_contact_service).performClick();
            Intent chat = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(MQIntentBuilder.CONVERSATION_ACTIVITY, chat.getComponent().getClassName());
            // The client info travels in the intent as a serializable map.
            Map<?, ?> info = (Map<?, ?>) chat.getSerializableExtra("clientInfo");
            assertEquals("help-user-1", info.get("userId"));
            assertEquals("13800000002", info.get("tel"));
        }
    }
}
