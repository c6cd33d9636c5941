/*
 * Checks the activities-and-topics screen against a local ApiServer. A published activity appears
 * as the first list row, and tapping it opens WebActivity on that activity's URL. The topic tab
 * switches the pager to its second page.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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
public class ActivityAndTopicTest {

    @Test
    public void theActivitiesPageListsWhatIsOnAndOpensItsPage() {
        // The page URL is built on the server's address, so the web intent's extra can be compared
        // with it exactly.
        String url = ApiServer.start() + "activity/save-30-days.html";
        ApiServer.publishActivity("连续记账30天", url);
        // blockingGet waits for the user to be created, so the current user is set before the
        // screen starts.
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        try (ActivityController<ActivityAndTopicActivity> controller =
                     Robolectric.buildActivity(ActivityAndTopicActivity.class).setup()) {
            ActivityAndTopicActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.activity_list);
            // The list fills after the server replies; idle() runs up to 100 times until a row
            // exists.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            assertEquals("连续记账30天", ((TextView) list.getChildAt(0)).getText().toString());
            list.getChildAt(0).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(url, web.getStringExtra("WEBPAGE_URL"));

            activity.findViewById(R.id.tv_topic).performClick();
            assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        }
    }
}
