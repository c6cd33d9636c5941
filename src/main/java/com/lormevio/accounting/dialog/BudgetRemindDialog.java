/*
 * Shows a budget's amount, what was spent against it and what is left, read from a BudgetOutData;
 * the title and the remainder text depend on whether spending passed the budget. The OK button
 * only dismisses the dialog.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.util.AppUtils;

/**
 * Tells the user that a budget is nearly used up, or overspent: the budget, what was spent and
 * what is left.
 */
public class BudgetRemindDialog extends Dialog {

    public BudgetRemindDialog(Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.dialog_budget_remind);
        findViewById(R.id.budget_remind_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * data.budget must not be null; the values are read once, so later changes to data do not show
     * until this is called again.
     */
    public void setBudgetData(BudgetOutData data) {
        double budgetMoney = data.budget.getBudgetMoney();
        // Negative once spending passes the budget, e.g. 500 budget and 620 spent gives -120, so
        // the title uses the over text and the remainder shows the over_by text with 120; exactly
        // 0 still counts as near.
        double left = budgetMoney - data.outMoney;
        ((TextView) findViewById(R.id.budget_remind_title)).setText(left < 0
                ? getContext().getString(R.string.budget_remind_over)
                : getContext().getString(R.string.budget_remind_near));
        ((TextView) findViewById(R.id.budget_remind_budget)).setText(AppUtils.formatMoney(budgetMoney));
        ((TextView) findViewById(R.id.budget_remind_spent)).setText(AppUtils.formatMoney(data.outMoney));
        ((TextView) findViewById(R.id.budget_remind_left)).setText(left < 0
                ? getContext().getString(R.string.budget_remind_over_by, AppUtils.formatMoney(-left))
                : AppUtils.formatMoney(left));
    }
}
