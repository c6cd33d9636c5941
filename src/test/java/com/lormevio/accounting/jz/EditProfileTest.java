package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lormevio.accounting.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void aChangedNameIsSentAndShowsAfterARestart() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        try (ActivityController<UserCenterActivity> controller =
                     Robolectric.buildActivity(UserCenterActivity.class).setup()) {
            UserCenterActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.real_name)).setText("小鱼");
            ((EditText) activity.findViewById(R.id.self_signature)).setText("好好记账");
            activity.findViewById(R.id.self_signature_upload).performClick();
            for (int i = 0; i < 100 && !"上传成功！".equals(ShadowToast.getTextOfLatestToast()); i++) {
                idle();
            }
            assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());

            activity.findViewById(R.id.save_user_info).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
        }

        // a restart reads the user back from the database
        JZApp.setCurrentUser(null);
        assertEquals(userId, JZApp.getCurrentUserId());
        try (ActivityController<UserCenterActivity> controller =
                     Robolectric.buildActivity(UserCenterActivity.class).setup()) {
            assertEquals("小鱼", ((EditText) controller.get().findViewById(R.id.real_name)).getText().toString());
            assertEquals("好好记账", ((EditText) controller.get().findViewById(R.id.self_signature)).getText().toString());
        }
    }

    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
