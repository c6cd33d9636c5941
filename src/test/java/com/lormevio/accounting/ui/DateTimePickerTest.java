/*
 * Checks what the date-time picker dialog hands its listener in its two modes. The listener stores
 * the date, hour and minute in fields that each test reads after the dialog closes. In wheel mode,
 * setting the day, hour and minute wheels and tapping complete gives the first of the current
 * month at 8:30. In calendar mode, a day of last month reported through onDatePicked gives that
 * day at 23:59. Both tests expect the dialog to be dismissed.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ContextThemeWrapper;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DateTimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The add-record date picker: what it hands back for wheel and calendar picks. */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

    private ContextThemeWrapper context;
    private Date pickedDate;
    /**
     * Hour and minute stay at -1 until the listener fires, so a missing callback fails their
     * checks.
     */
    private int pickedHour = -1;
    private int pickedMinute = -1;
    private final DateTimePickerDialog.OnDateTimeSelectListener listener = new DateTimePickerDialog.OnDateTimeSelectListener() {
        @Override
        public void onDateTimeSelected(Date date, int hour, int minute) {
            pickedDate = date;
            pickedHour = hour;
            pickedMinute = minute;
        }
    };

    @Before
    public void setUp() {
        // The dialog is given an app-themed context to inflate its views.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void wheelsGiveTheChosenDayAndTime() {
        DateTimePickerDialog dialog = new DateTimePickerDialog(context, listener, DateTimePickerDialog.TYPE_DETAIL_TIME_KEY);
        dialog.show();
        ((WheelView) dialog.findViewById(R.id.wheel_date)).setCurrentPos("01日", false);
        ((WheelView) dialog.findViewById(R.id.wheel_hour)).setCurrentPos("08", false);
        ((WheelView) dialog.findViewById(R.id.wheel_minute)).setCurrentPos("30", false);
        dialog.findViewById(R.id.complete_select).performClick();

        // Year and month are compared with the current date, since the wheels only set the day.
        Calendar picked = Calendar.getInstance();
        picked.setTime(pickedDate);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), picked.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.MONTH), picked.get(Calendar.MONTH));
        assertEquals(1, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, pickedHour);
        assertEquals(30, pickedMinute);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEarlierCalendarDayEndsAtOneMinuteToMidnight() {
        DateTimePickerDialog dialog = new DateTimePickerDialog(context, listener, DateTimePickerDialog.TYPE_CALENDAR_KEY);
        dialog.show();
        // Moves the shown month back one, to the month whose day is reported below.
        dialog.findViewById(R.id.month_before).performClick();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // the calendar reports the tapped day to the dialog
        dialog.onDatePicked(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1, 1);

        Calendar picked = Calendar.getInstance();
        picked.setTime(pickedDate);
        assertEquals(lastMonth.get(Calendar.MONTH), picked.get(Calendar.MONTH));
        assertEquals(1, picked.get(Calendar.DAY_OF_MONTH));
        // An earlier calendar day is handed back at 23:59, not the current time.
        assertEquals(23, pickedHour);
        assertEquals(59, pickedMinute);
        assertFalse(dialog.isShowing());
    }
}
