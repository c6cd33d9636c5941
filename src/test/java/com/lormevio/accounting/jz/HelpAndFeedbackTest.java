package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    @Test
    public void helpOpensTheServiceChatWithTheUser() {
        User user = new User("help-user-1");
        user.setUserExtra(new UserExtra(user));
        user.setMobileNo("13800000002");
        JZApp.setCurrentUser(user);
        try (ActivityController<HelpAndFeedbackActivity> controller =
                     Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup()) {
            controller.get().findViewById(R.id.tv_contact_service).performClick();
            Intent chat = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(MQIntentBuilder.CONVERSATION_ACTIVITY, chat.getComponent().getClassName());
            Map<?, ?> info = (Map<?, ?>) chat.getSerializableExtra("clientInfo");
            assertEquals("help-user-1", info.get("userId"));
            assertEquals("13800000002", info.get("tel"));
        }
    }
}
