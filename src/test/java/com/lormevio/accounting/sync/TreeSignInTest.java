package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TreeSignInTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void theTreeSignsInOnceADayAndAddsGold() {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13800000001");
        DataManager.getInstance().getUserService().saveUser(RuntimeEnvironment.getApplication(), user).blockingGet();
        JZApp.setCurrentUser(user);
        assertEquals(0, user.getUserExtra().getUserBeans());

        try (ActivityController<AccountTreeActivity> controller =
                     Robolectric.buildActivity(AccountTreeActivity.class).setup()) {
            // the sign-in the tree screen queues
            signIn();
            TextView beans = controller.get().findViewById(R.id.tv_bean_num);
            for (int i = 0; i < 100 && !"金豆10".contentEquals(beans.getText()); i++) {
                idle();
            }
            assertEquals("金豆10", beans.getText().toString());
            assertEquals(1, JZApp.getCurrentUser().getUserExtra().getTotalDays());
            // the bean animation runs its 3 seconds and lets its picture go without closing the screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

            // signing in again the same day adds nothing
            signIn();
            idle();
            assertEquals(10, JZApp.getCurrentUser().getUserExtra().getUserBeans());
            assertEquals(1, JZApp.getCurrentUser().getUserExtra().getTotalDays());
        }
    }

    private static void signIn() {
        SignatureService service = Robolectric.buildService(SignatureService.class).create().get();
        service.onHandleWork(new Intent("ACTION_SIGNATURE"));
    }
}
