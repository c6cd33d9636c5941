package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FocusTopicTest {

    @Test
    public void followedTopicsListAndUnfollowingOneTakesItOff() {
        // Started inside the test. The topic must exist on the server before it is followed.
        ApiServer.start();
        ApiServer.addTopic("t-focus", "省钱妙招", "说说你的省钱办法");
        // A new user with a phone number is made current, so the follow below is made for this
        // user.
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13900000009");
        JZApp.setCurrentUser(user);
        // The topic is followed through the API, not the screen, so the list opens with one
        // followed topic.
        assertTrue(JZApp.getJzNetApi().attentionTopic("t-focus").blockingGet().isSuccess());

        try (ActivityController<FocusTopicActivity> controller =
                     Robolectric.buildActivity(FocusTopicActivity.class).setup()) {
            FocusTopicActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.paging_rv_topic);
            // Waits up to 100 idles (each at least 50 ms of sleep) for the first row to be laid
            // out.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            assertEquals("省钱妙招", ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_title)).getText().toString());

            // Tapping the attention icon on a followed topic unfollows it.
            list.getChildAt(0).findViewById(R.id.item_iv_attention).performClick();
            // Waits until every item except one is gone, or 100 idles pass.
            for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) {
                idle();
            }
            // only the footer with the contact rows is left
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }
}
