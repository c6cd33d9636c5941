/*
 * Shows a header view followed by one row per statistics item, sorted by descending percent;
 * tapping a row opens a more detailed report. All three set methods go through updateData, which
 * stores the report context (books, members, dates, chart type, modes) that the click handlers
 * later pass on, and notifies only item positions 1..n. Item rows are either pie rows with icon,
 * name, percent and amount, or total rows with in, out and overall amounts; chartType and category
 * mode choose one layout for all items at once. Privacy mode masks the amounts.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormStatItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.jz.chargeCategory.FormCategoryActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.TextAvatarDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormPieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Item rows use TYPE_TOTAL only when category mode is off and chartType is 2; otherwise they
     * are TYPE_PIE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TOTAL = 2;
    private static final int TYPE_PIE_ITEM = 1;

    private Context context;
    private View headerView;
    /**
     * Stored by setDataWithSource and passed to the category bill flow screen on click.
     */
    private String sourceTag;

    /**
     * Items in descending percent order; row position p shows items.get(p - 1).
     */
    private List<FormStatItem> items = new ArrayList<>();
    private ArrayList<FormMember> members;
    /**
     * Copied by setBillTypes and forwarded to the next screen on clicks; null when not given.
     */
    private ArrayList<FormBillType> billTypes;
    private ArrayList<FormBillType> extraBillTypes;
    private ArrayList<AccountBook> books;
    private int chartType;
    private boolean isCategoryMode;
    private Date endDate;
    private Date startDate;
    private boolean incomeMode;
    private String title;
    /**
     * Starts at 0, so amounts show until setPrivacyMode changes it.
     */
    private int privacyMode = 0;
    /**
     * True only after setData; it hides every pie icon and sends category clicks to the category
     * screen with tracking.
     */
    private boolean hideIcons;

    public FormPieAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * Replaces both lists: each is copied when given and left null otherwise, so earlier values
     * never carry over.
     */
    public void setBillTypes(List<FormBillType> billTypes, List<FormBillType> subBillTypes) {
        this.billTypes = null;
        this.extraBillTypes = null;
        if (billTypes != null) {
            this.billTypes = new ArrayList<>(billTypes);
        }

        if (subBillTypes != null) {
            this.extraBillTypes = new ArrayList<>(subBillTypes);
        }
    }

    /**
     * Expense mode with category mode on and icons hidden.
     */
    public void setData(String title, ArrayList<AccountBook> books, ArrayList<FormMember> members,
                        Date startDate, @Nullable Date endDate,
                        int chartType, List<FormStatItem> itemList) {
        updateData(false, title, books, members, startDate, endDate, chartType,
                true, itemList, true);
    }

    /**
     * The caller picks income and category mode; icons are shown.
     */
    public void setDataWithMode(boolean incomeMode, String title, ArrayList<AccountBook> books,
                                ArrayList<FormMember> members, Date startDate, @Nullable Date endDate,
                                int chartType, boolean isCategoryMode,
                                List<FormStatItem> itemList) {
        updateData(incomeMode, title, books, members, startDate, endDate, chartType,
                isCategoryMode, itemList, false);
    }

    /**
     * Like setData, but icons stay visible and the source is kept. It is stored after updateData's
     * notifications; only the click handler reads it, not binding.
     */
    public void setDataWithSource(String title, ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                  Date startDate, @Nullable Date endDate, int chartType, List<FormStatItem> itemList, String source) {
        updateData(false, title, books, members, startDate, endDate, chartType, true, itemList, false);
        this.sourceTag = source;
    }

    private void updateData(boolean incomeMode, String title, ArrayList<AccountBook> books,
                            ArrayList<FormMember> members, Date startDate, @Nullable Date endDate,
                            int chartType, boolean isCategoryMode, List<FormStatItem> itemList,
                            boolean hideIcons) {
        // The old size is read before items is replaced, so the notifications can tell how the
        // item count changed.
        int oldSize = this.items.size();
        int newSize = itemList.size();

        // Sorts the caller's list in place, highest percent first, by comparing rhs to lhs.
        Collections.sort(itemList, new Comparator<FormStatItem>() {
            @Override
            public int compare(FormStatItem lhs, FormStatItem rhs) {
                return Float.valueOf(rhs.getPercent()).compareTo(Float.valueOf(lhs.getPercent()));
            }
        });

        this.items.clear();
        this.items.addAll(itemList);
        this.books = books;
        this.members = members;
        this.startDate = startDate;
        this.endDate = endDate;
        this.chartType = chartType;
        this.isCategoryMode = isCategoryMode;
        this.title = title;
        this.incomeMode = incomeMode;
        this.hideIcons = hideIcons;

        // Item rows sit at positions 1..size after the header. Shrinking from 5 to 3 changes 1-3
        // and removes 4-5; growing from 2 to 4 changes 1-2 and inserts 3-4; equal sizes only
        // change 1..size. The header is never notified.
        if (oldSize > newSize) {
            notifyItemRangeChanged(1, newSize);
            notifyItemRangeRemoved(newSize + 1, oldSize - newSize);
        } else {
            notifyItemRangeChanged(1, oldSize);

            if (oldSize != newSize)
                notifyItemRangeInserted(oldSize + 1, newSize - oldSize);
        }
    }

    /**
     * @param privacyMode 隐私模式,0正常显示,2隐藏金额
     */
    public void setPrivacyMode(int privacyMode) {
        // Rebinds only the item rows, and only when the mode actually changes.
        if (this.privacyMode != privacyMode) {
            this.privacyMode = privacyMode;
            notifyItemRangeChanged(1, this.items.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            // A View can have only one parent, so headerView is detached from any earlier parent
            // before RecyclerView attaches it again.
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            holder = new RecyclerView.ViewHolder(headerView) {
            };
        } else if (viewType == TYPE_TOTAL) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_member_total_item, parent, false);
            TotalViewHolder totalViewHolder = new TotalViewHolder(view);
            holder = totalViewHolder;

            totalViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions outside 1..items.size(), such as -1 during changes, are ignored.
                    int pos = totalViewHolder.getAdapterPosition();
                    if (pos >= 1 && pos <= items.size()) {
                        FormStatItem item = items.get(pos - 1);
                        // Collects the first member whose id matches the item's member id; the
                        // list stays empty when none matches.
                        ArrayList<FormMember> formMembers = new ArrayList<>(1);

                        for (FormMember member : members) {
                            if (member.id.equals(item.getMemberId())) {
                                formMembers.add(member);
                                break;
                            }
                        }

                        // Opens the bill flow for that member, carrying the stored report context
                        // and bill types.
                        Intent intent = Form2BillFlowActivity.createIntentForBillTypes(context,
                                incomeMode, title, books, formMembers,
                                billTypes, extraBillTypes, startDate, endDate,
                                item.getMemberId(), chartType);
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_item, parent, false);
            final PieViewHolder pieHolder = new PieViewHolder(view);
            holder = pieHolder;

            pieHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = pieHolder.getAdapterPosition();
                    if (pos >= 1 && pos <= items.size()) {
                        FormStatItem item = items.get(pos - 1);
                        Intent intent;
                        // Member items open that member's bill flow. Category items open the
                        // category screen when icons are hidden, and otherwise the bill flow for
                        // that category with sourceTag.
                        if (!item.isCategory()) {
                            ArrayList<FormMember> formMembers = new ArrayList<>(1);


                            for (FormMember member : members) {
                                if (member.id.equals(item.getMemberId())) {
                                    formMembers.add(member);
                                    break;
                                }
                            }

                            intent = Form2BillFlowActivity.createIntentForBillTypes(context,
                                    incomeMode, title, books, formMembers,
                                    billTypes, extraBillTypes, startDate, endDate,
                                    item.getMemberId(), chartType);
                        } else {
                            if (FormPieAdapter.this.hideIcons) { //加埋点
                                EventTracker.onEvent(context, "reporyform_sup_category_detail", "报表-大类类别明细");
                                // The category screen receives the item's money, id and name
                                // together with the full member list and both bill type lists.
                                intent = FormCategoryActivity.newIntent(
                                        context, item.getMoney(), item.getCategoryId(), item.getName(),
                                        books, members, billTypes, extraBillTypes, startDate, endDate
                                );
                            } else {
                                // All members are passed here, not one matched member, along with
                                // the category id and name to filter by.
                                intent = Form2BillFlowActivity.createIntent(context,
                                        incomeMode, title, books, members, startDate, endDate,
                                        item.getCategoryId(), item.getName(), sourceTag
                                );
                            }
                        }

                        context.startActivity(intent);
                    }
                }
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_HEADER:
                break;
            case TYPE_PIE_ITEM:
                bindPie(((PieViewHolder) holder), position);
                break;
            case TYPE_TOTAL:
                bindTotal(((TotalViewHolder) holder), position);
                break;
        }
    }

    /**
     * Fills a total row with a text avatar outlined in the item color and the in, out and overall
     * amounts, or five asterisks for each when privacyMode is 2.
     */
    private void bindTotal(TotalViewHolder totalHolder, int position) {
        final FormStatItem item = items.get(position - 1);
        totalHolder.iconView.setImageDrawable(new TextAvatarDrawable(item.getName(), item.getColor()));
        totalHolder.iconView.enableStroke();
        totalHolder.iconView.setStroke(item.getColor());
        totalHolder.nameView.setText(item.getName());

        if (privacyMode == 2) {
            totalHolder.inMoneyView.setText("*****");
            totalHolder.outMoneyView.setText("*****");
            totalHolder.moneyView.setText("*****");
        } else {
            totalHolder.inMoneyView.setText(AppUtils.formatMoneyGrouped(item.getInMoney()));
            totalHolder.outMoneyView.setText(AppUtils.formatMoneyGrouped(item.getOutMoney()));
            totalHolder.moneyView.setText(AppUtils.formatMoneyGrouped(item.getMoney()));
        }
    }

    private void bindPie(PieViewHolder pieViewHolder, int position) {
        double moneyValue;
        FormStatItem item = items.get(position - 1);

        // With hideIcons the icon is hidden; otherwise a category shows its icon image and any
        // other item shows a text avatar of its name, both in the item color.
        if (hideIcons) {
            pieViewHolder.iconView.setVisibility(View.GONE);
        } else {
            if (item.isCategory()) {
                // Visibility is restored in each branch because a recycled holder may have been
                // hidden by an earlier bind.
                pieViewHolder.iconView.setVisibility(View.VISIBLE);
                pieViewHolder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                        .color(item.getColor())
                        .strokeColor(item.getColor())
                        .image(item.getIcon())
                );
            } else {
                pieViewHolder.iconView.setVisibility(View.VISIBLE);
                pieViewHolder.iconView.setImageDrawable(new TextAvatarDrawable(item.getName(), item.getColor()));
                pieViewHolder.iconView.enableStroke();
                pieViewHolder.iconView.setStroke(item.getColor());
            }
        }

        pieViewHolder.nameView.setText(item.getName());
        // getPercent is a fraction, so 0.1234 becomes 12.3%.
        pieViewHolder.percentView.setText(String.format(Locale.getDefault(), "%.1f%%", item.getPercent() * 100));

        // Chart type 2 keeps the signed amount; every other chart type shows the absolute value,
        // so -40 shows as 40.
        if (chartType != 2)
            moneyValue = Math.abs(item.getMoney());
        else
            moneyValue = item.getMoney();

        if (privacyMode == 2) {
            pieViewHolder.moneyView.setText("*****");
        } else {
            pieViewHolder.moneyView.setText(AppUtils.formatMoneyGrouped(moneyValue));
        }
        // The arrow shows only with privacy mode 0; INVISIBLE keeps its space so the row layout
        // does not shift.
        pieViewHolder.arrowView.setVisibility(privacyMode == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // All item rows share one type, so changing chartType or category mode switches the layout
        // of every row.
        if (position == 0)
            return TYPE_HEADER;
        else if (isCategoryMode || chartType != 2)
            return TYPE_PIE_ITEM;
        else
            return TYPE_TOTAL;
    }

    /**
     * Views of a pie row; arrowView is the detail arrow hidden under any non-zero privacy mode.
     */
    static class PieViewHolder extends RecyclerView.ViewHolder {

        private JZImageView iconView;
        private TextView nameView;
        private TextView percentView;
        private TextView moneyView;
        private View arrowView;

        PieViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.type_icon);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            percentView = (TextView) itemView.findViewById(R.id.type_percent);
            moneyView = (TextView) itemView.findViewById(R.id.type_money);
            arrowView = itemView.findViewById(R.id.arrow_right);
        }
    }

    /**
     * Views of a total row, with separate in, out and overall amounts.
     */
    static class TotalViewHolder extends RecyclerView.ViewHolder {

        private JZImageView iconView;
        private TextView nameView;
        private TextView inMoneyView;
        private TextView outMoneyView;
        private TextView moneyView;

        TotalViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.type_icon);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            inMoneyView = (TextView) itemView.findViewById(R.id.type_in_money);
            outMoneyView = (TextView) itemView.findViewById(R.id.type_out_money);
            moneyView = (TextView) itemView.findViewById(R.id.type_money);
        }
    }
}
