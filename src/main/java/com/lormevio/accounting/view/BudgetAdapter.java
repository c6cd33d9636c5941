/*
 * Renders one row per BudgetOutData, which pairs a Budget with the money spent against it. Bill
 * type names and colours come from maps the screen supplies through the setters, keyed by the
 * budget's bill type. The maps are read only at bind time and the setters do not refresh, so set
 * them before setData. Each row shows the period and type name, the budget, the spent amount,
 * either what is left or the overspend, and a progress bar capped at 100.
 */
package com.lormevio.accounting.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.budget.BudgetActivity;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The budget list: per budget its bill types (by the joined ids), its period, the budget, what was
 * spent in the period and what is left, or by how much it is overspent.
 */
public class BudgetAdapter extends RecyclerView.Adapter<BudgetAdapter.BudgetHolder> {

    private final Context context;
    private final List<BudgetOutData> data = new ArrayList<>();
    /**
     * Replaced whole by setBillNames; a type missing from the map shows an empty name.
     */
    private Map<String, String> billNames = new HashMap<>();
    private Map<String, String> billColors = new HashMap<>();

    public BudgetAdapter(Context context) {
        this.context = context;
    }

    public void setBillNames(Map<String, String> billNames) {
        this.billNames = billNames;
    }

    public void setBillColors(Map<String, String> billColors) {
        this.billColors = billColors;
    }

    /**
     * The items are copied into the adapter's own list; the argument must not be null, as addAll
     * would throw.
     */
    public void setData(List<BudgetOutData> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public BudgetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BudgetHolder(LayoutInflater.from(context).inflate(R.layout.list_budget_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BudgetHolder holder, int position) {
        BudgetOutData item = data.get(position);
        Budget budget = item.budget;
        String billType = budget.getBillType();
        // The catch-all bill type shows a fixed string instead of a map lookup.
        String name = BudgetActivity.ALL_BILL_TYPE.equals(billType)
                ? context.getString(R.string.budget_all_types) : billNames.get(billType);
        String[] periods = context.getResources().getStringArray(R.array.budget_periods);
        // The budget's type indexes the budget_periods array; an index outside the array leaves
        // the period empty rather than throwing.
        String period = budget.getType() >= 0 && budget.getType() < periods.length ? periods[budget.getType()] : "";
        holder.name.setText(period + " · " + (name == null ? "" : name));
        String color = billColors.get(billType);
        holder.name.setTextColor(TextUtils.isEmpty(color) ? 0xFF333333 : AppUtils.parseColor(color));
        // Example: a budget of 500 with 620 spent gives left -120, so the over label shows 120 in
        // red; with 130 spent, left is 370 under the normal label.
        double left = budget.getBudgetMoney() - item.outMoney;
        holder.budget.setText(AppUtils.formatMoney(budget.getBudgetMoney()));
        holder.spent.setText(AppUtils.formatMoney(item.outMoney));
        if (left < 0) {
            holder.leftLabel.setText(R.string.budget_over);
            holder.left.setText(AppUtils.formatMoney(-left));
            holder.left.setTextColor(0xFFEE4F4F);
        } else {
            holder.leftLabel.setText(R.string.budget_left);
            holder.left.setText(AppUtils.formatMoney(left));
            holder.left.setTextColor(0xFF333333);
        }
        // Spent as a rounded percentage of the budget, capped at 100: 130 of 500 gives 26, and 620
        // of 500 gives 124, which shows as 100; a zero or negative budget shows a full bar.
        int percent = budget.getBudgetMoney() > 0
                ? (int) Math.min(100, Math.round(item.outMoney * 100 / budget.getBudgetMoney())) : 100;
        holder.progress.setProgress(percent);
    }

    static class BudgetHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView budget;
        final TextView spent;
        final TextView leftLabel;
        final TextView left;
        final ProgressBar progress;

        BudgetHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.budget_name);
            budget = (TextView) itemView.findViewById(R.id.budget_money);
            spent = (TextView) itemView.findViewById(R.id.budget_spent);
            leftLabel = (TextView) itemView.findViewById(R.id.budget_left_label);
            left = (TextView) itemView.findViewById(R.id.budget_left);
            progress = (ProgressBar) itemView.findViewById(R.id.budget_progress);
        }
    }
}
