/*
 * Lets the user pick a start day and an end day and returns them as a millisecond range. Both days
 * are held as Calendars cut to local midnight. Each date row opens a YearMonthDayPickerDialog,
 * which writes into that Calendar in place and refreshes the two labels. OK rejects an end before
 * the start. Otherwise it returns the start's midnight and the end day's last millisecond.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.jz.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a custom date range (a start and an end day) and returns it to the caller as
 * RESULT_START_DATE and RESULT_END_DATE (milliseconds; the start at 00:00, the end at the end of
 * its day). The start is offered from the given first date on, the end up to the given last date
 * (-1: today). An end before the start is refused.
 */
public class DataExportSegmentPickActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys the caller reads from the result intent.
     */
    public static final String RESULT_START_DATE = "RESULT_START_DATE";
    public static final String RESULT_END_DATE = "RESULT_END_DATE";
    private static final String PARAM_START = "PARAM_START";
    private static final String PARAM_END = "PARAM_END";
    private static final String PARAM_TITLE = "PARAM_TITLE";
    /**
     * Extras written only by the overload that takes books and members.
     */
    private static final String PARAM_BOOKS = "PARAM_BOOKS";
    private static final String PARAM_MEMBERS = "PARAM_MEMBERS";

    /**
     * Formats both date labels, using the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private Calendar startDate;
    private Calendar endDate;
    private TextView startText;
    private TextView endText;

    /**
     * start and end are in milliseconds. A missing start means now, and an end of -1 means today.
     */
    public static Intent getStartIntent(Context context, long start, long end, String title) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(PARAM_START, start);
        intent.putExtra(PARAM_END, end);
        intent.putExtra(PARAM_TITLE, title);
        return intent;
    }

    /**
     * As above, for a range over the given books and members (the report's filter).
     */
    public static Intent getStartIntent(Context context, long start, long end, String title,
                                        ArrayList<AccountBook> books, ArrayList<FormMember> members) {
        // Builds the basic intent first, then attaches the two lists.
        Intent intent = getStartIntent(context, start, end, title);
        intent.putParcelableArrayListExtra(PARAM_BOOKS, books);
        intent.putParcelableArrayListExtra(PARAM_MEMBERS, members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment_pick);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra(PARAM_TITLE);
        // A null or empty title falls back to the screen's default title string.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.segment_pick_title) : title);

        // With no start extra, the start becomes today's midnight.
        startDate = dayStart(getIntent().getLongExtra(PARAM_START, System.currentTimeMillis()));
        long end = getIntent().getLongExtra(PARAM_END, -1L);
        // -1 is replaced by the current time before truncation; any other value is cut to its own
        // day's midnight.
        endDate = dayStart(end == -1L ? System.currentTimeMillis() : end);

        startText = (TextView) findViewById(R.id.segment_start_date);
        endText = (TextView) findViewById(R.id.segment_end_date);
        findViewById(R.id.segment_start).setOnClickListener(this);
        findViewById(R.id.segment_end).setOnClickListener(this);
        findViewById(R.id.segment_ok).setOnClickListener(this);
        refreshDates();
    }

    /**
     * Truncates to 00:00:00.000 of the local day that contains millis; for example, 15:42 on a day
     * becomes 00:00 of that same day.
     */
    private static Calendar dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Called once at start-up and again after every pick.
     */
    private void refreshDates() {
        startText.setText(dateFormat.format(startDate.getTime()));
        endText.setText(dateFormat.format(endDate.getTime()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.segment_start) {
            pickDate(startDate, R.string.segment_pick_start);
        } else if (id == R.id.segment_end) {
            pickDate(endDate, R.string.segment_pick_end);
        } else if (id == R.id.segment_ok) {
            // Both Calendars sit at midnight, so a start and end on the same day pass as a one-day
            // range; only an end strictly earlier than the start is refused.
            if (endDate.before(startDate)) {
                showToast(R.string.segment_end_before_start);
                return;
            }
            // The clone keeps endDate at midnight for further picks. Adding a day and subtracting
            // 1 ms gives the last millisecond of the end day: end-day midnight M becomes M plus
            // one day minus 1 ms.
            Calendar end = (Calendar) endDate.clone();
            // Adding to DAY_OF_MONTH rolls over month and year, so an end on the last day of a
            // month still advances to the next day.
            end.add(Calendar.DAY_OF_MONTH, 1);
            Intent data = new Intent();
            data.putExtra(RESULT_START_DATE, startDate.getTimeInMillis());
            data.putExtra(RESULT_END_DATE, end.getTimeInMillis() - 1);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * target is startDate or endDate itself, so the listener's change is kept in that field and
     * read again on OK.
     */
    private void pickDate(final Calendar target, int titleRes) {
        YearMonthDayPickerDialog dialog = new YearMonthDayPickerDialog(this, new YearMonthDayPickerDialog.OnDateSelectListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                // set(year, month, day) changes only the date fields, so the time stays at the
                // 00:00 set by dayStart.
                target.set(year, month, day);
                refreshDates();
            }
        });
        dialog.setTitle(getString(titleRes));
        // Opens the dialog on the target's current date.
        dialog.setSelectedDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DAY_OF_MONTH), false);
        dialog.show();
    }
}
