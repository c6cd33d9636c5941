/*
 * Bottom-sheet dialog with a single wheel of day numbers. The caller sets the number of entries
 * and the initial day; OK reports the chosen day to OnDaySelectListener and closes, while close
 * only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

public class DayPickerDialog extends BaseBottomDialog implements View.OnClickListener {

    private WheelView dayWheel;
    private OnDaySelectListener listener;

    public DayPickerDialog(Context context) {
        super(context);
        setContentView(R.layout.view_credit_bill_date_picker);
        if (getBehavior() != null) {
            getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        dayWheel = (WheelView) findViewById(R.id.day_wheel);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }


    /**
     * Entries are two-digit labels from 1 to count; for example count 3 gives "01", "02", "03".
     * Each call replaces the list, and a count of zero leaves the wheel empty.
     */
    public void setDayCount(int count) {
        List<String> days = new ArrayList<>(count);
        String day;
        for (int i = 1; i <= count; i++) {
            if (i < 10) {
                day = "0" + i;
            } else {
                day = "" + i;
            }
            days.add(day);
        }
        dayWheel.setData(days);
    }

    public void setOnDaySelectListener(OnDaySelectListener listener) {
        this.listener = listener;
    }

    /**
     * day is one-based, so day 1 selects position 0; setDayCount must have supplied at least that
     * many entries.
     */
    public void selectDay(int day, boolean anim) {
        dayWheel.setCurrentPos(day - 1, anim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // The wheel position is zero-based, so position 0 is reported as day 1.
                int position = dayWheel.getCurrentPos();
                if (listener != null) {
                    listener.onDaySelected(position + 1);
                }
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
        }
    }

    public interface OnDaySelectListener {
        void onDaySelected(int day);
    }
}
