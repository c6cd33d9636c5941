/*
 * Lets the user pick a year and a month, starting at the current ones, and reports them through
 * the listener when the confirm button is tapped. The dialog then dismisses itself. The month is
 * shown 1 to 12 but reported zero-based, matching Calendar.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Calendar;

/**
 * 年月选择对话框；月份从0开始
 */
public class StartDateDialog extends Dialog implements View.OnClickListener {

    private final OnStartDateListener listener;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;

    public interface OnStartDateListener {
        void onStartDateSelected(int year, int month);
    }

    public StartDateDialog(@NonNull Context context, OnStartDateListener listener) {
        super(context, R.style.dialog2);
        this.listener = listener;
        setContentView(R.layout.dialog_start_date);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        yearPicker = (NumberPicker) findViewById(R.id.dialog_year);
        // A current year Y gives a range of Y-30 to Y+30, 61 values.
        yearPicker.setMinValue(year - 30);
        yearPicker.setMaxValue(year + 30);
        yearPicker.setValue(year);
        monthPicker = (NumberPicker) findViewById(R.id.dialog_month);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH is zero-based, so March (2) shows as 3.
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        findViewById(R.id.dialog_sure).setOnClickListener(this);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Subtracting 1 undoes the shift made for display, so a shown 3 reports 2. The dialog
            // dismisses even without a listener.
            listener.onStartDateSelected(yearPicker.getValue(), monthPicker.getValue() - 1);
        }
        dismiss();
    }
}
