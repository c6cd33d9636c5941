package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Time axis of the report screens: a scrolling row "全部", then for each year from the start
 * month to now the year and its months. Tapping an entry selects it and reports it as
 * (year, month) with a 0-based month; a year reports month -1 and "全部" reports (-1, -1). The
 * default entry is counted from the end when negative (-1 is the current month).
 */
public class FormMonthPickerView extends HorizontalScrollView {

    private final LinearLayout row;
    /**
     * Each entry is {year, month}, with -1 standing for "all" in either place; index 0 is always
     * "全部".
     */
    private final List<int[]> entries = new ArrayList<>();
    private int startYear = -1;
    private int startMonth = -1;
    private int defaultPos = -1;
    /**
     * This is an index into entries, or -1 when nothing is selected; select() ignores the current
     * index, so clearing it forces a report.
     */
    private int selected = -1;
    private boolean startGiven;
    private OnMonthPickedListener listener;

    public FormMonthPickerView(Context context) {
        this(context, null);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        Calendar now = Calendar.getInstance();
        setStartMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        // this month shows until the caller gives the start, which then counts as a change
        startGiven = false;
    }

    public void setListener(OnMonthPickedListener listener) {
        this.listener = listener;
    }

    public void setDefaultPos(int pos) {
        defaultPos = pos;
    }

    /**
     * Lists the entries from this month (0-based) to now; when the start changes, the default
     * entry is selected and reported (always on the first start given). Returns whether the
     * start changed.
     */
    public boolean setStartMonth(int year, int month) {
        // Once a start has been given, repeating the same start does nothing and keeps the user's
        // selection.
        if (startGiven && year == startYear && month == startMonth) {
            return false;
        }
        startGiven = true;
        startYear = year;
        startMonth = month;
        rebuild();
        resetSelection();
        return true;
    }

    /** Lists the entries again up to the current month and selects the default and reports it. */
    public void reset() {
        // rebuild reads the clock again, so a month that has begun since the last build appears.
        rebuild();
        selected = -1;
        select(defaultIndex(), true);
    }

    /** Selects the default entry and reports it, even when it was already selected. */
    public void resetSelection() {
        selected = -1;
        select(defaultIndex(), true);
    }

    /** Selects the month (0-based); it is reported only when the selection changes. */
    public boolean selectMonth(int year, int month) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i)[0] == year && entries.get(i)[1] == month) {
                return select(i, true);
            }
        }
        return false;
    }

    private int defaultIndex() {
        // A negative value counts from the end: with 7 entries, -1 gives index 6, the current
        // month. The clamp makes an out-of-range position pick the first or last entry.
        int index = defaultPos < 0 ? entries.size() + defaultPos : defaultPos;
        return Math.max(0, Math.min(index, entries.size() - 1));
    }

    private void rebuild() {
        entries.clear();
        row.removeAllViews();
        Calendar now = Calendar.getInstance();
        int endYear = now.get(Calendar.YEAR);
        int endMonth = now.get(Calendar.MONTH);
        entries.add(new int[]{-1, -1});
        // Starting from the smaller year keeps the current year listed when the start lies in the
        // future; its months then begin at 0.
        for (int y = Math.min(startYear, endYear); y <= endYear; y++) {
            entries.add(new int[]{y, -1});
            int first = y == startYear ? startMonth : 0;
            // Starting at month 10 of one year with now at month 1 of the next gives 全部, year,
            // 11月, 12月, next year, 1月, 2月.
            int last = y == endYear ? endMonth : 11;
            for (int m = first; m <= last; m++) {
                entries.add(new int[]{y, m});
            }
        }
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < entries.size(); i++) {
            int[] e = entries.get(i);
            TextView item = new TextView(getContext());
            // Labels show months 1-based, while the entries keep them 0-based.
            item.setText(e[0] == -1 ? "全部" : e[1] == -1 ? e[0] + "年" : (e[1] + 1) + "月");
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setPadding(pad, 0, pad, 0);
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, true);
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean select(int index, boolean report) {
        // Indexes out of range and a tap on the already selected entry change nothing and report
        // nothing.
        if (index == selected || index < 0 || index >= entries.size()) {
            return false;
        }
        selected = index;
        // There is one child per entry, in the same order in which rebuild adds them.
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView item = (TextView) row.getChildAt(i);
            item.setSelected(i == index);
            item.setTextColor(i == index ? 0xFF333333 : 0xFF999999);
        }
        final View chosen = row.getChildAt(index);
        // The scroll is posted so it uses the child's position after layout; right after rebuild
        // the new children have no position yet.
        post(new Runnable() {
            @Override
            public void run() {
                // This centres the chosen entry: its left edge minus half the width left over
                // beside it.
                smoothScrollTo(chosen.getLeft() - (getWidth() - chosen.getWidth()) / 2, 0);
            }
        });
        // The selection made in the constructor goes unreported because no listener is set yet.
        if (report && listener != null) {
            int[] e = entries.get(index);
            listener.onMonthPicked(e[0], e[1]);
        }
        return true;
    }

    public interface OnMonthPickedListener {
        void onMonthPicked(int year, int month);
    }
}
