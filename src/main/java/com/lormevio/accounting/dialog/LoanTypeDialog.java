/*
 * Offers three loan type views. A tap maps the view to 1, 2 or 3, tells the listener if one is
 * set, and always closes the dialog.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 贷款类型对话框：商业贷款(1)、公积金贷款(2)、组合贷款(3)
 */
public class LoanTypeDialog extends Dialog implements View.OnClickListener {

    /**
     * Null until setOnLoanTypeListener is called; a tap then just closes the dialog.
     */
    private OnLoanTypeListener listener;

    public interface OnLoanTypeListener {
        void onLoanTypeSelected(int loanType);
    }

    public LoanTypeDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.dialog_loan_type);
        findViewById(R.id.dialog_business_loan).setOnClickListener(this);
        findViewById(R.id.dialog_fund_loan).setOnClickListener(this);
        findViewById(R.id.dialog_combined_loan).setOnClickListener(this);
    }

    public void setOnLoanTypeListener(OnLoanTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int type;
        // Only three views register this listener, so the default branch is the combined loan
        // view.
        switch (v.getId()) {
            case R.id.dialog_business_loan:
                type = 1;
                break;
            case R.id.dialog_fund_loan:
                type = 2;
                break;
            default:
                type = 3;
                break;
        }
        if (listener != null) {
            listener.onLoanTypeSelected(type);
        }
        // Dismissal comes after the listener call, so the listener runs while the dialog is still
        // showing.
        dismiss();
    }
}
