/*
 * Lists 30 single-choice entries, one for each loan length of 1 to 30 years. List position p
 * stands for year p+1. A tap selects that year, tells the listener and closes the dialog. Callers
 * can also set the year through selectYear without notifying, and read its label with
 * getSelectedText.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;

/**
 * 贷款年限对话框：1到30年
 */
public class LoanYearDialog extends Dialog {

    private static final int MAX_YEARS = 30;

    private final ListView listView;
    private OnLoanYearListener listener;
    /**
     * Starts at 1, but no row shows a check until selectYear is called.
     */
    private int selectedYear = 1;

    public interface OnLoanYearListener {
        void onLoanYearSelected(int loanYear);
    }

    public LoanYearDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.dialog_loan_year);
        String[] years = new String[MAX_YEARS];
        for (int i = 0; i < MAX_YEARS; i++) {
            // Index i holds year i+1, so a year's row is always at position year − 1.
            years[i] = textOf(i + 1);
        }
        listView = (ListView) findViewById(R.id.dialog_year_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, years));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap always notifies, unlike callers that preset the year.
                selectYear(position + 1, true);
                dismiss();
            }
        });
    }

    private static String textOf(int year) {
        // Twelve monthly periods a year, so 20 gives "20年(240期)".
        return year + "年(" + year * 12 + "期)";
    }

    /**
     * Years outside 1..30 are brought to the nearest end. With notify, the listener hears of it.
     */
    public void selectYear(int year, boolean notify) {
        // Clamping keeps the row index valid: 0 becomes 1 (row 0), and 45 becomes 30 (row 29).
        selectedYear = Math.max(1, Math.min(MAX_YEARS, year));
        listView.setItemChecked(selectedYear - 1, true);
        if (notify && listener != null) {
            listener.onLoanYearSelected(selectedYear);
        }
    }

    public String getSelectedText() {
        return textOf(selectedYear);
    }

    public void setOnLoanYearListener(OnLoanYearListener listener) {
        this.listener = listener;
    }
}
