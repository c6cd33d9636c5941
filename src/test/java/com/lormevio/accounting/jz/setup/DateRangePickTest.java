/*
 * Opens the custom range picker with 1–31 March and checks that it shows both days. It sets the
 * start after the end and checks that saving is refused with a toast. After moving the start
 * earlier, the picker finishes with RESULT_OK, the start day's local midnight and the last
 * millisecond of the end day.
 */
package com.lormevio.accounting.jz.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The custom date range picker the report, search and analysis screens open for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRangePickTest {

    @Before
    public void user() {
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
    }

    /**
     * clear() zeroes every field before the date is set, so the result is local midnight; the
     * month uses Calendar's zero-based constants.
     */
    private static long millis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Each row tap shows the date dialog; after OK, the main looper is idled so the posted work
     * can update the row before the next step.
     */
    private static void pick(DataExportSegmentPickActivity activity, int rowId, int year, int month, int day) {
        activity.findViewById(rowId).performClick();
        YearMonthDayPickerDialog dialog = (YearMonthDayPickerDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedDate(year, month, day, false);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returnsThePickedRangeAndRefusesAnEndBeforeTheStart() {
        Intent intent = DataExportSegmentPickActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                millis(2026, Calendar.MARCH, 1), millis(2026, Calendar.MARCH, 31), "自定义时间");
        try (ActivityController<DataExportSegmentPickActivity> controller =
                     Robolectric.buildActivity(DataExportSegmentPickActivity.class, intent).setup()) {
            DataExportSegmentPickActivity activity = controller.get();
            assertEquals("2026-03-01", ((TextView) activity.findViewById(R.id.segment_start_date)).getText().toString());
            assertEquals("2026-03-31", ((TextView) activity.findViewById(R.id.segment_end_date)).getText().toString());

            // Start on the 20th and end on the 10th make an end before the start, which the save
            // must refuse.
            pick(activity, R.id.segment_start, 2026, Calendar.MARCH, 20);
            pick(activity, R.id.segment_end, 2026, Calendar.MARCH, 10);
            activity.findViewById(R.id.segment_ok).performClick();
            assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            // Only the start moves, to the 5th; the end stays on the 10th, so 5–10 March is
            // accepted.
            pick(activity, R.id.segment_start, 2026, Calendar.MARCH, 5);
            activity.findViewById(R.id.segment_ok).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(millis(2026, Calendar.MARCH, 5), result.getLongExtra("RESULT_START_DATE", 0));
            // The end is returned as the last millisecond of its day: the 10th is picked, so the
            // value is midnight on the 11th minus 1 ms.
            assertEquals(millis(2026, Calendar.MARCH, 11) - 1, result.getLongExtra("RESULT_END_DATE", 0));
        }
    }
}
