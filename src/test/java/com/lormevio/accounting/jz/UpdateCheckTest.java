package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @BeforeClass
    public static void startServer() {
        String url = ApiServer.start();
        ApiServer.release("4.3.0", "账单更好找了", url + "apk/jz-4.3.0.apk", false, "2026-12-01", "新版本4.3.0");
    }

    @Test
    public void aNewerReleaseIsListedAndTheCheckOffersItsDownload() {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        try (ActivityController<UpdateIntroduceActivity> controller =
                     Robolectric.buildActivity(UpdateIntroduceActivity.class).setup().visible()) {
            UpdateIntroduceActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.rv_introduce);
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            assertEquals("新版本4.3.0", ((TextView) list.getChildAt(0).findViewById(R.id.tv_update_introduce)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_update).getVisibility());

            // the check runs while the app shows: it offers the newer version
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            service.onHandleWork(new Intent("ACTION_CHECK_UPDATE"));
            Intent offer = null;
            for (int i = 0; i < 100 && offer == null; i++) {
                idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && NotifyUpdateApkActivity.class.getName().equals(next.getComponent().getClassName())) {
                    offer = next;
                }
            }
            assertNotNull(offer);
            try (ActivityController<NotifyUpdateApkActivity> notify =
                         Robolectric.buildActivity(NotifyUpdateApkActivity.class, offer).setup()) {
                assertEquals("发现新版本 4.3.0", ((TextView) notify.get().findViewById(R.id.tv_version)).getText().toString());
                assertEquals("账单更好找了", ((TextView) notify.get().findViewById(R.id.tv_message)).getText().toString());
            }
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
