/*
 * Checks the account tree's sign-in and watering against the local API server. A new user with a
 * phone number is made current, the tree screen opens and is watered at once, then the test runs
 * the sign-in service's actions itself. A first sign-in raises beans to 10 and days to 1, a repeat
 * that day changes nothing, and the watering action raises beans to 20, after which a second
 * watering tap shows the already-watered dialog. Last, the download service runs and the reopened
 * tree screen must get a bitmap as its background.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.UpdateCheckTest;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TreeSignInTest {
    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void theTreeSignsInOnceADayAndAddsGold() throws Exception {
        // A fresh user is saved with a phone number and made current; it starts with zero beans.
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13800000001");
        DataManager.getInstance().getUserService().saveUser(RuntimeEnvironment.getApplication(), user).blockingGet();
        JZApp.setCurrentUser(user);
        assertEquals(0, user.getUserExtra().getUserBeans());

        try (ActivityController<AccountTreeActivity> controller =
                     Robolectric.buildActivity(AccountTreeActivity.class).setup()) {
            // watered at once, before any sign-in answers: its 2 s animation ends with no tree time to mark yet
            controller.get().findViewById(R.id.iv_bottle).performClick();
            // Advancing the clock 2 seconds lets the watering animation end before any sign-in
            // answer arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // the sign-in the tree screen queues
            signIn();
            TextView beans = controller.get().findViewById(R.id.tv_bean_num);
            // Polls until the bean label shows the 10-bean text; contentEquals compares the
            // CharSequence directly.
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
            // The repeat is checked on the stored user: beans stay at 10 and days at 1.
            assertEquals(10, JZApp.getCurrentUser().getUserExtra().getUserBeans());
            assertEquals(1, JZApp.getCurrentUser().getUserExtra().getTotalDays());

            // the watering's own sign-in answers last: its beans, and the day is told watered
            Robolectric.buildService(SignatureService.class).create().get().onHandleWork(new Intent("ACTION_WATERING"));
            for (int i = 0; i < 100 && !"金豆20".contentEquals(beans.getText()); i++) {
                idle();
            }
            assertEquals("金豆20", beans.getText().toString());
            // Lets the bean animation from the second award end before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // watering again that day shows the 已浇水 dialog instead of watering again
            controller.get().findViewById(R.id.iv_bottle).performClick();
            idle();
            // The dialog the second tap shows is the latest one.
            Dialog watered = ShadowDialog.getLatestDialog();
            assertNotNull(watered);
            ImageView picture = watered.findViewById(R.id.watering_picture);
            // The picture is identified by the resource its drawable was created from.
            assertEquals(R.drawable.bg_water_already, shadowOf(picture.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        // the tree picture the sign-in named is fetched, and the open tree screen takes it as its background
        AccountTreeActivity tree = screens.open(AccountTreeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountTreeActivity.class));
        // Runs the download job, which fetches the picture the sign-in named.
        UpdateCheckTest.runJob(DownloadService.class, DownloadService.NOTIFICATION_ID, new Intent("ACTION_DOWNLOAD_FILE"));
        // The decor view's first child is the content root, and its first child is the screen's
        // layout whose background is checked.
        ViewGroup content = (ViewGroup) ((ViewGroup) tree.getWindow().getDecorView()).getChildAt(0);
        for (int i = 0; i < 100 && !(content.getChildAt(0).getBackground() instanceof BitmapDrawable); i++) {
            idle();
        }
        // On failure the message shows the background the layout actually has.
        assertTrue(String.valueOf(content.getChildAt(0).getBackground()), content.getChildAt(0).getBackground() instanceof BitmapDrawable);
    }

    private static void signIn() {
        // Each call builds a fresh service and runs the sign-in action synchronously.
        SignatureService service = Robolectric.buildService(SignatureService.class).create().get();
        service.onHandleWork(new Intent("ACTION_SIGNATURE"));
    }
}
