/*
 * Adds reminders through the list screen's editor and checks the store, the list rows and the
 * alarm. The add helper clicks the add button, opens the editor with the Intent the list started,
 * saves, and hands the editor's result back to the list, as returning from the editor would. After
 * one refused empty name and two valid ones, the test polls until the store holds two reminders
 * and the adapter three rows. It then runs the reminder service's check action and expects an
 * alarm to be scheduled.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Two reminders added on the reminder list are stored and listed once each (a nameless one is
 * refused), and their alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    @Test
    public void addedRemindersAreStoredListedOnceAndTheirAlarmIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        try (ActivityController<RemindListActivity> list = Robolectric.buildActivity(RemindListActivity.class).setup()) {
            // The empty name is tried first; if it were stored, the stored count below would be
            // three instead of two.
            add(list.get(), "");
            add(list.get(), "晚上记账");
            add(list.get(), "午饭记账");
            List<Remind> reminds = null;
            ListAdapter rows = ((ListView) list.get().findViewById(R.id.remind_list)).getAdapter();
            // The store and the adapter both update asynchronously, so each round idles and reads
            // both counts; if 100 rounds pass, reminds holds the last read and the assertions
            // report the mismatch.
            for (int i = 0; i < 100; i++) {
                idle();
                reminds = DataManager.getInstance().getRemindService().getAllReminds(context, JZApp.getCurrentUserId()).blockingGet();
                if (reminds.size() == 2 && rows.getCount() == 3) {
                    break;
                }
            }
            assertEquals(2, reminds.size());
            // the two reminders, then the tip row
            assertEquals(3, rows.getCount());
            // Rows keep the order in which the reminders were added.
            assertEquals("晚上记账", ((Remind) rows.getItem(0)).getName());
            assertEquals("午饭记账", ((Remind) rows.getItem(1)).getName());
        }

        // The service is built and its work handler called directly, so the remind check runs
        // synchronously on the test thread.
        AccountRemindService service = Robolectric.buildService(AccountRemindService.class).create().get();
        service.onHandleWork(new Intent("ACTION_CHECK_REMIND"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any scheduled alarm passes; its time is not checked.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Adds a reminder named so on the list's editor; a nameless one stays on the editor, refused. */
    private static void add(RemindListActivity list, String name) {
        list.findViewById(R.id.remind_add).performClick();
        // getNextStartedActivity consumes the started Intent, so the next add call sees only the
        // editor it starts.
        Intent editor = shadowOf(list).getNextStartedActivity();
        try (ActivityController<AddRemindActivity> add = Robolectric.buildActivity(AddRemindActivity.class, editor).setup()) {
            ((EditText) add.get().findViewById(R.id.remind_name)).setText(name);
            add.get().findViewById(R.id.remind_save).performClick();
            if (name.isEmpty()) {
                // A refused save shows this toast and leaves the editor open; the early return
                // skips the result handoff, so the list receives nothing for it.
                assertEquals("请输入提醒名称", ShadowToast.getTextOfLatestToast());
                assertFalse(add.get().isFinishing());
                return;
            }
            assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
            // The editor's result goes back to the list with the same Intent that started it,
            // which is how the list learns of the new reminder here.
            shadowOf(list).receiveResult(editor, Activity.RESULT_OK, shadowOf(add.get()).getResultIntent());
        }
        // Lets the list's reload run before the next add.
        idle();
    }
}
