/*
 * Starts the local API server once for the class and drives the data-export screen. A malformed
 * address is refused with a toast, and the server gets no mail for it. A valid address is then
 * sent, and the test polls for the success toast. Finally the server's last mail for that address
 * must carry the user id, the first day of the current month as begin date, and itype "0".
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import server.ApiServer;

/**
 * Data export: the month's records are mailed by the server to the address typed in; a wrong
 * address is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {

    /**
     * One server serves all tests of the class.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void sendsTheMonthToTheTypedAddress() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUser().getUserId();
        try (ActivityController<DataManagementActivity> controller =
                     Robolectric.buildActivity(DataManagementActivity.class).setup()) {
            DataManagementActivity activity = controller.get();
            EditText email = (EditText) activity.findViewById(R.id.export_email);
            email.setText("me@example");
            activity.findViewById(R.id.export_send).performClick();
            assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
            // No stored mail for the refused address shows that nothing reached the server.
            assertNull(ApiServer.lastMail("me@example"));

            email.setText("me@example.com");
            activity.findViewById(R.id.export_send).performClick();
            // Polls up to 200 times, 20 ms apart (about 4 s), idling the main looper each time so
            // the reply can post its toast.
            for (int i = 0; i < 200 && !"导出成功，请查收邮件".equals(ShadowToast.getTextOfLatestToast()); i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so an interrupted wait is not silently lost.
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("导出成功，请查收邮件", ShadowToast.getTextOfLatestToast());
        }
        Map<String, String> mail = ApiServer.lastMail("me@example.com");
        assertNotNull(mail);
        Calendar first = Calendar.getInstance();
        // Today with its day set to 1 gives the first of this month; the date must match the begin
        // date, formatted the same way.
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(userId, mail.get("cuserId"));
        assertEquals(DateUtils.formatDate(first.getTime()), mail.get("beginDate"));
        assertEquals("0", mail.get("itype"));
    }
}
