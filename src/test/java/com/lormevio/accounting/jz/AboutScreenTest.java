/*
 * Exercises the praise screen and the screens it opens against a local ApiServer. The contact name
 * served appears on screen, the about page shows the served phone number, and the version check
 * offers the release the server publishes. Screen content arrives asynchronously, so each check
 * first polls with idle() up to 100 times.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.findText;
import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * Runs once for the class, so the contacts and release are in place before any screen is
     * opened; the apk URL is built on the server's own address.
     */
    @BeforeClass
    public static void startServer() {
        String url = ApiServer.start();
        ApiServer.setContacts("400-800-0000", "记账小助手", "123456");
        ApiServer.release("4.10.0", "账单更好找了", url + "apk/jz-4.10.0.apk", false, "2026-12-01", "新版本4.10.0");
    }

    @Test
    public void aboutShowsTheServersContactsAndTheCheckOffersTheNewerVersion() {
        User user = new User("about-user-1");
        user.setUserExtra(new UserExtra(user));
        JZApp.setCurrentUser(user);
        try (ActivityController<LovePraiseActivity> controller =
                     Robolectric.buildActivity(LovePraiseActivity.class).setup()) {
            LovePraiseActivity activity = controller.get();
            TextView wechat = activity.findViewById(R.id.wxgzh_text);
            // Polls until the served name reaches the text view; if it never does, the assertion
            // below reports the last text shown.
            for (int i = 0; i < 100 && !"记账小助手".contentEquals(wechat.getText()); i++) {
                idle();
            }
            assertEquals("记账小助手", wechat.getText().toString());

            activity.findViewById(R.id.about_us).performClick();
            // Robolectric records the started intent without launching the activity, so
            // AboutUsActivity is built by hand from that intent.
            Intent about = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<AboutUsActivity> aboutController =
                         Robolectric.buildActivity(AboutUsActivity.class, about).setup()) {
                assertEquals("客服电话：400-800-0000",
                        ((TextView) aboutController.get().findViewById(R.id.tv_telephone)).getText().toString());
            }

            activity.findViewById(R.id.check_version).performClick();
            Dialog dialog = null;
            for (int i = 0; i < 100 && dialog == null; i++) {
                idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            assertNotNull(dialog);
            // The dialog's confirm button is found by its label in the dialog's decor view.
            View ok = findText(dialog.getWindow().getDecorView(), "确定");
            assertNotNull(ok);
            ok.performClick();
            assertEquals("后台下载中，稍后请点击安装新版本", ShadowToast.getTextOfLatestToast());
        }
    }
}
