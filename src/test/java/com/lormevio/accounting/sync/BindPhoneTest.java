/*
 * Drives phone binding through three screens against the local API server: the phone entry screen
 * starts the code-and-password screen, which starts the account screen. Each step fills its
 * fields, clicks a button, then polls the main looper until the screen has started its next
 * activity, and that Intent opens the next screen. The test ends by checking that the current user
 * now holds the phone number and still has the same user id.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.BindCodeAndPwdActivity;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.jz.setup.UserAccountActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/** A phone number is bound with the code sent to it and a password. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private static final String PHONE = "13700137000";

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any test, because each screen in the flow sends requests
        // to this server.
        ApiServer.start();
    }

    @Test
    public void aPhoneIsBoundWithItsCode() {
        // Starting with no current user; the id read next is the one that binding must keep
        // unchanged.
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        Intent next;
        try (ActivityController<BindInputPhoneActivity> input = Robolectric.buildActivity(BindInputPhoneActivity.class,
                BindInputPhoneActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).setup()) {
            ((EditText) input.get().findViewById(R.id.et_phone)).setText(PHONE);
            input.get().findViewById(R.id.btn_next_step).performClick();
            next = null;
            // The click's request finishes asynchronously, so up to 100 idle rounds wait for a
            // started activity; if none starts, next stays null and the assertion below fails.
            for (int i = 0; i < 100 && next == null; i++) {
                idle();
                next = shadowOf(input.get()).getNextStartedActivity();
            }
        }
        assertNotNull(next);
        try (ActivityController<BindCodeAndPwdActivity> code = Robolectric.buildActivity(BindCodeAndPwdActivity.class, next).setup()) {
            // The code is read from the server's record of what it sent to this phone, so the wait
            // ensures the code field gets a real code rather than null.
            for (int i = 0; i < 100 && ApiServer.lastCode(PHONE) == null; i++) {
                idle();
            }
            ((EditText) code.get().findViewById(R.id.et_yzm)).setText(ApiServer.lastCode(PHONE));
            ((EditText) code.get().findViewById(R.id.et_pwd)).setText("abc123");
            code.get().findViewById(R.id.btn_next).performClick();
            // Reset so the loop below sees only the activity started by the code screen.
            next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                idle();
                next = shadowOf(code.get()).getNextStartedActivity();
            }
        }
        // the account screen opens and shows the bound phone
        assertEquals(UserAccountActivity.class.getName(), next.getComponent().getClassName());
        try (ActivityController<UserAccountActivity> account = Robolectric.buildActivity(UserAccountActivity.class, next).setup()) {
            assertEquals(PHONE, ((TextView) account.get().findViewById(R.id.tv_account_phone)).getText().toString());
        }
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
        // Binding must update the existing user, not replace it with another account.
        assertEquals(userId, JZApp.getCurrentUserId());
    }
}
