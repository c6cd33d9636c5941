package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.jz.remind.RemindListActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A reminder added on the reminder list is stored, and its alarm is set. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    @Test
    public void anAddedReminderIsStoredAndItsAlarmIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        try (ActivityController<RemindListActivity> list = Robolectric.buildActivity(RemindListActivity.class).setup()) {
            list.get().findViewById(R.id.remind_add).performClick();
            Intent editor = shadowOf(list.get()).getNextStartedActivity();
            Intent result;
            try (ActivityController<AddRemindActivity> add = Robolectric.buildActivity(AddRemindActivity.class, editor).setup()) {
                ((EditText) add.get().findViewById(R.id.remind_name)).setText("晚上记账");
                add.get().findViewById(R.id.remind_save).performClick();
                assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
                result = shadowOf(add.get()).getResultIntent();
            }
            shadowOf(list.get()).receiveResult(editor, Activity.RESULT_OK, result);
            List<Remind> reminds = null;
            for (int i = 0; i < 100; i++) {
                AccountTest.idle();
                reminds = DataManager.getInstance().getRemindService().getAllReminds(context, JZApp.getCurrentUserId()).blockingGet();
                if (!reminds.isEmpty()) {
                    break;
                }
            }
            assertEquals(1, reminds.size());
            assertEquals("晚上记账", reminds.get(0).getName());
        }

        AccountRemindService service = Robolectric.buildService(AccountRemindService.class).create().get();
        service.onHandleWork(new Intent("ACTION_CHECK_REMIND"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
