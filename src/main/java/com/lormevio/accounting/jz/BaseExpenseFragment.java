/*
 * Loads two expense lists for the current user, adds up the totals carried by a leading
 * ExpenseSummary row in each, and shows the combined rows and totals in the inflated list layout.
 * loadExpenseSummary records the first list's totals and items in two local accumulators that its
 * callbacks share, then requests the charge list; the final callback merges that list in and hands
 * both accumulators to showSummary. onCreateView must have run first, because showSummary reaches
 * every view through rootView. The error callback passes null data, which shows the empty layout.
 */
package com.lormevio.accounting.jz;

import a.a.al;
import a.a.f.g;
import a.a.f.h;

import android.os.Bundle;
import android.support.annotation.af;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.data.expense.ExpenseSummary;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.view.ExpenseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseExpenseFragment extends BaseFragment {

    /**
     * Set by onCreateView; showSummary looks up every view through it, so it is null until the
     * view has been created.
     */
    protected View rootView;
    Logger logger = new Logger();

    @Override
    public @af
    View onCreateView(LayoutInflater inflater, @af ViewGroup container, @af Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_expense_list, container, false);
        return rootView;
    }

    /**
     * @param isBaoXiao 是否是获取已报销的
     */
    public void loadExpenseSummary(final boolean isBaoXiao) {
        DataManager dm = DataManager.getInstance();
        final List<ExpenseItem> expenses = new ArrayList<>();
        // Shared by both callbacks: key "0" holds the expense total and key "1" the extra total,
        // summed across both lists.
        final Map<String, Double> sum = new HashMap<>();
        String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(dm.getExpenseFlowManager().getExpenseList(getContext(), userId, isBaoXiao).a(new h<List<ExpenseItem>, al<List<ExpenseItem>>>() {
            @Override
            public al<List<ExpenseItem>> apply(List<ExpenseItem> expenseItems) throws Exception {
                // Only the first element is checked; when it is an ExpenseSummary its totals seed
                // the sum, otherwise both keys stay unset.
                if (expenseItems != null && expenseItems.size() > 0 && expenseItems.get(0) instanceof ExpenseSummary) {
                    sum.put("0", ((ExpenseSummary) expenseItems.get(0)).expenseTotal);
                    sum.put("1", ((ExpenseSummary) expenseItems.get(0)).extraTotal);
                }
                expenses.addAll(expenseItems);
                return dm.getExpenseChargeManager().getExpenseList(getContext(), userId, isBaoXiao);
            }
        }).a(JZApp.workerSThreadChange()).a(new g<List<ExpenseItem>>() {
            @Override
            public void accept(List<ExpenseItem> expenseItems) throws Exception {
                if (expenseItems != null && expenseItems.size() > 0 && expenseItems.get(0) instanceof ExpenseSummary) {
                    Double expense = sum.get("0");
                    Double extra = sum.get("1");
                    // A key left unset by the first list counts as 0 here. Example: flow totals
                    // 100 and 5 plus charge totals 50 and -2 give 150 and 3.
                    double expSum = (expense == null) ? 0 : expense;
                    double extraSum = (extra == null) ? 0 : extra;
                    sum.put("0", expSum + ((ExpenseSummary) expenseItems.get(0)).expenseTotal);
                    sum.put("1", extraSum + ((ExpenseSummary) expenseItems.get(0)).extraTotal);
                }
                expenses.addAll(expenseItems);
                // Rows from both lists, each with any summary row, go to the adapter in arrival
                // order, flow list first.
                showSummary(isBaoXiao, sum, expenses);
            }
        }, new g<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load expense flow failed !", throwable);
                // With null items showSummary takes its empty branch and never reads the null map.
                showSummary(isBaoXiao, null, null);
            }
        }));
    }

    private void showSummary(boolean isBaoXiao, final Map<String, Double> summary, List<ExpenseItem> expenses) {
        final View tooltip = rootView.findViewById(R.id.helper_text);
        // Hidden on every call, so a tooltip left open by an earlier render is closed.
        tooltip.setVisibility(View.GONE);
        // With items present, summary is dereferenced below; a total left unset because no summary
        // row was found counts as 0.
        if (expenses != null && expenses.size() > 0) {
            rootView.findViewById(R.id.ll_list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_list).setVisibility(View.GONE);
            TextView expenseAmount = rootView.findViewById(R.id.tv_expense);
            TextView extraAmount = rootView.findViewById(R.id.tv_extra);
            Double extra = summary.get("1");
            if (extra == null) extra = 0d;
            Double expense = summary.get("0");
            if (expense == null) expense = 0d;
            // Reimbursed mode shows expense plus extra, e.g. 150 + 3 = 153; pending mode shows the
            // expense total alone, 150.
            if (isBaoXiao) {
                expenseAmount.setText("累计领款: " + AppUtils.formatMoney(expense + extra));
            } else {
                expenseAmount.setText("累计待报销款: " + AppUtils.formatMoney(expense));
            }
            // When extra is exactly 0, both the extra line and the help icon are hidden and the
            // extra text is left unset.
            extraAmount.setVisibility(extra == 0 ? View.GONE : View.VISIBLE);
            View helper = rootView.findViewById(R.id.iv_shuoming);
            helper.setVisibility(extra == 0 ? View.GONE : View.VISIBLE);
            // Each tap toggles the tooltip; opening it also posts a hide 3000 ms later on the UI
            // handler.
            helper.setOnClickListener(v -> {
                if (tooltip.getVisibility() == View.GONE) {
                    tooltip.setVisibility(View.VISIBLE);
                    JZApp.getDefaultUIHandler().postDelayed(() -> {
                        tooltip.setVisibility(View.GONE);
                    }, 3000);
                } else {
                    tooltip.setVisibility(View.GONE);
                }
            });
            if (extra != 0) {
                extraAmount.setText("报销损益: " + AppUtils.formatMoneyWithOptions(extra, true, false));
            }

            RecyclerView list = rootView.findViewById(R.id.rv_expense);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            list.setLayoutManager(layoutManager);
            // A new layout manager and adapter are built on each call, replacing whatever the list
            // showed before.
            ExpenseListAdapter adapter = new ExpenseListAdapter(getContext(), expenses, true);
            list.setAdapter(adapter);
        } else {
            // Reached on error and when both lists come back empty.
            rootView.findViewById(R.id.ll_list).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        }
    }
}
