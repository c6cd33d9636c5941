/*
 * Renders a mixed list of expense markers in a RecyclerView, choosing one of five row layouts from
 * each item's runtime class. When built folded, the list is trimmed in place to a preview that
 * keeps only the leading projects and the first three charges, with "more" rows inserted that open
 * ExpenseListActivity. The loan-mode flag read from the head record while folding is the only
 * state carried from folding into binding. Clicks on project, charge and "more" rows start detail
 * or list activities through the stored context.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.AmountRecord;
import com.lormevio.accounting.data.expense.CountHolder;
import com.lormevio.accounting.data.expense.DatedAmount;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseListActivity;
import com.lormevio.accounting.jz.expense.ExpenseProjectDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseListAdapter extends RecyclerView.Adapter {

    /**
     * View type ids are consecutive from an arbitrary base; getItemViewType returns them and both
     * onCreateViewHolder and onBindViewHolder switch on them, with anything unmatched handled as a
     * charge row.
     */
    private static final int TYPE_HEAD = 0x111;
    private static final int TYPE_PROJECT = TYPE_HEAD + 1;
    private static final int TYPE_MORE = TYPE_PROJECT + 1;
    private static final int TYPE_DATE = TYPE_MORE + 1;
    private static final int TYPE_CHARGE = TYPE_DATE + 1;

    /**
     * The constructor replaces this initializer with the caller's list and folding then edits it
     * in place, so the caller's list changes too.
     */
    private List<ExpenseMarker> items = new ArrayList<>();
    private Context context;
    /**
     * Gives the date, two spaces, then the short weekday name in the default locale; date rows and
     * project rows both use it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  EE");
    /**
     * Set only inside collapseProjects from the head record, then handed on by the "more" rows; it
     * stays false when the list is not folded or does not meet the folding conditions.
     */
    private boolean isLoanMode;

    public ExpenseListAdapter(Context context, List<ExpenseMarker> items, boolean folded) {
        this.context = context;
        this.items = items;
        if (folded) {
            collapseProjects();
        }
    }

    /**
     * Folding runs only when there are more than four items, the last item is not a project and
     * the item at index 2 is not a charge. Example: [head, p1, p2, p3, p4, head2, date, c1, c2,
     * c3, c4, date2, c5] becomes [head, p1, p2, more0, head2, date, c1, c2, c3, more1].
     */
    private void collapseProjects() {
        int count = 0;

        if (items.size() > 4 && !(items.get(items.size() - 1) instanceof EProjectItemData) && !(items
                .get(2) instanceof EChargeItemData)) {
            ExpenseMarker head = items.get(0);
            if (head instanceof AmountRecord) {
                isLoanMode = ((AmountRecord) head).enabled;
            }

            // When a project sits at index 3, the project "more" row is inserted there and pushes
            // that project to index 4; the loop then drops it and every consecutive project after
            // it, so at most the items at indexes 1 and 2 remain as projects.
            if (items.get(3) instanceof EProjectItemData) {
                // 0: "more" entry for projects
                items.add(3, new CountHolder(0));
                while (4 < items.size()) {
                    if (items.get(4) instanceof EProjectItemData) {
                        items.remove(4);
                    } else {
                        break;
                    }
                }
            }
            // Counts charges from index 1 onward; once the third charge has been passed, every
            // later item is removed, whether it is a non-charge (the count == 3 branch) or a
            // fourth charge (count > 3), and i-- keeps the index on the element that slid into
            // place.
            for (int i = 1; i < items.size(); i++) {
                if (items.get(i) instanceof EChargeItemData) {
                    count++;
                } else {
                    if (count == 3) {
                        items.remove(i);
                        i--;
                        continue;
                    }
                }
                if (count > 3) {
                    items.remove(i);
                    i--;
                }
            }
            // count only exceeds 3 when a fourth charge was seen, so a list with exactly three
            // charges gets no trailing charge "more" row.
            if (count > 3) {
                // 1: "more" entry for charges
                items.add(items.size(), new CountHolder(1));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Parameter i is the view type from getItemViewType; each layout is inflated without attaching
     * it to the parent, as RecyclerView requires.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (i) {
            case TYPE_HEAD:
                v = inflater.inflate(R.layout.view_expense_head, viewGroup, false);
                holder = new ExpenseHeadViewHolder(v);
                break;
            case TYPE_PROJECT:
                v = inflater.inflate(R.layout.view_expense_project, viewGroup, false);
                holder = new ExpenseProjectViewHolder(v);
                break;
            case TYPE_MORE:
                v = inflater.inflate(R.layout.view_expense_more, viewGroup, false);
                holder = new ExpenseMoreViewHolder(v);
                break;
            case TYPE_DATE:
                v = inflater.inflate(R.layout.view_expense_date, viewGroup, false);
                holder = new ExpenseDateViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.view_expense_charge, viewGroup, false);
                holder = new ExpenseChargeViewHolder(v);
                break;
        }
        return holder;
    }

    /**
     * The casts assume every item is an AmountRecord, EProjectItemData, CountHolder, DatedAmount
     * or EChargeItemData, because any other class lands in the charge branch.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int type = getItemViewType(i);
        ExpenseMarker record = items.get(i);
        switch (type) {
            case TYPE_HEAD:
                bindHeadItem((AmountRecord) record, (ExpenseHeadViewHolder) viewHolder);
                break;
            case TYPE_PROJECT:
                bindProjectItem((EProjectItemData) record, (ExpenseProjectViewHolder) viewHolder);
                break;
            case TYPE_MORE:
                bindMoreItem((CountHolder) record, (ExpenseMoreViewHolder) viewHolder);
                break;
            case TYPE_DATE:
                bindDateItem((DatedAmount) record, (ExpenseDateViewHolder) viewHolder);
                break;
            default:
                bindChargeItem((EChargeItemData) record, (ExpenseChargeViewHolder) viewHolder);
                break;
        }
    }

    /**
     * The amount shown is getMoney() plus extraMoney (e.g. 100 and -20 display 80), and the done
     * icon appears only when end equals 1.
     */
    private void bindChargeItem(final EChargeItemData data, ExpenseChargeViewHolder holder) {
        holder.icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(data.coinId).setTint(data.color)
                .setStroke(data.color));
        holder.nameText.setText(data.name);
        holder.moneyText.setText(AppUtils.formatMoneySignedGrouped(data.getMoney() + data.extraMoney, true, false));
        holder.doneIcon.setVisibility(data.end == 1 ? View.VISIBLE : View.GONE);

        boolean hasImage = data.images > 0;
        boolean hasMemo = !TextUtils.isEmpty(data.getMemo());

        // The divider separates the camera icon from the memo, so it shows only when both are
        // present, while the memo block shows when either is.
        if (hasImage && hasMemo) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        if (hasImage || hasMemo) {
            holder.memoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.memoLayout.setVisibility(View.GONE);
        }
        holder.cameraIcon.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        holder.memoText.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        holder.memoText.setText(data.getMemo());

        // The listener is replaced on every bind so a recycled row opens the detail of the charge
        // it currently displays.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseChargeDetailActivity.createIntent(context, data.getEcId()));
            }
        });

        // A positive extraMoney gets the subsidy label, a negative one the bad-debt label, and
        // zero hides the line; e.g. extraMoney -20 shows the bad-debt label with -20 formatted.
        holder.extraText.setVisibility(data.extraMoney != 0 ? View.VISIBLE : View.GONE);
        if (data.extraMoney > 0) {
            holder.extraText.setText("含补贴" + AppUtils.formatMoneySignedGrouped(data.extraMoney, true, false));
        } else {
            holder.extraText.setText("含坏账" + AppUtils.formatMoneySignedGrouped(data.extraMoney, true, false));
        }
    }

    private void bindDateItem(DatedAmount data, ExpenseDateViewHolder holder) {
        holder.dateText.setText(dateFormat.format(data.parseDate()));
        holder.totalText.setText(AppUtils.formatMoneySignedGrouped(data.amount, true, false));
    }

    /**
     * count 0 marks the project "more" row and any other value the charge one; only the charge row
     * gets 15 dp bottom padding. The click logs a matching event, then opens ExpenseListActivity
     * with the loan-mode flag and true for projects or false for charges.
     */
    private void bindMoreItem(final CountHolder holder, ExpenseMoreViewHolder moreHolder) {
        moreHolder.itemView.setPadding(0, 0, 0, holder
                .count == 0 ? 0 : AppUtils.dpToPx(context, 15));
        moreHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.count == 0) {
                    EventTracker.onEvent(context, "ep_more", "报销项目--查看更多");
                    context.startActivity(ExpenseListActivity.createIntent(context, isLoanMode, true));
                } else {
                    EventTracker.onEvent(context, "ec_more", "报销流水--查看更多");
                    context.startActivity(ExpenseListActivity.createIntent(context, isLoanMode, false));
                }
            }
        });
    }

    private void bindProjectItem(final EProjectItemData data, ExpenseProjectViewHolder viewHolder) {
        // If parsing or formatting throws, the date text is left as it was.
        try {
            // 时间转换异常
            viewHolder.dateText.setText(dateFormat.format(data.parseDate()));
        } catch (Exception ignore) {
        }
        // INVISIBLE keeps the icon's space reserved, unlike GONE used for the charge rows.
        viewHolder.doneIcon.setVisibility(data.finished ? View.VISIBLE : View.INVISIBLE);
        viewHolder.projectDetail.setText(data.totalNum + "条消费明细/" + data.doneNum + "条已报销");
        viewHolder.projectName.setText(data.projectName);
        // Finished projects show money plus budget, open ones money alone; e.g. money 500 and
        // budget -30 display 470 when finished and 500 otherwise. The budget line below shows
        // whenever budget is non-zero.
        viewHolder.moneyText.setText(AppUtils.formatMoneySignedGrouped(data.finished ? data.money + data.budget : data
                .money, true, false));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseProjectDetailActivity.createIntent(context, data.title, data.finished));
            }
        });
        if (data.budget != 0) {
            viewHolder.extraText.setVisibility(View.VISIBLE);
            viewHolder.extraText.setText("含损益" + AppUtils.formatMoneySignedGrouped(data.budget, true, false));
        } else {
            viewHolder.extraText.setVisibility(View.GONE);
        }
    }

    /**
     * The head at adapter position 0 gets a 1 px top line in the divider colour, and every later
     * head gets a 10 dp gap in the default background colour; both colours come from the current
     * skin.
     */
    private void bindHeadItem(AmountRecord record, ExpenseHeadViewHolder headViewHolder) {
        headViewHolder.headName.setText(record.label);
        View divider = headViewHolder.topDivider;
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        com.skin.core.SkinResources resources = com.skin.core.SkinManager.getInstance().getSkinResources();
        int dividerBackground;
        if (headViewHolder.getAdapterPosition() != 0) {
            dividerBackground = resources.getColor("skin_color_def_bg");
            params.height = AppUtils.dpToPx(context, 10);
        } else {
            dividerBackground = resources.getColor("skin_color_divider");
            params.height = 1;
        }
        divider.setBackgroundColor(dividerBackground);
        divider.setLayoutParams(params);
        // An enabled record swaps the single amount for the payout block; e.g. amount 1000 and
        // balance -50 show a payout of 950 and a balance line of -50.
        headViewHolder.doneLayout.setVisibility(record.enabled ? View.VISIBLE : View.GONE);
        headViewHolder.headMoney.setVisibility(record.enabled ? View.GONE : View.VISIBLE);
        if (!record.enabled) {
            headViewHolder.headMoney.setText(AppUtils.formatMoneySignedGrouped(record.amount, true, false));
        } else {
            headViewHolder.doneText.setText("领款金额：" + AppUtils.formatMoneyGrouped(record.amount + record.balance));
            headViewHolder.extraText.setText("报销损益：" + AppUtils.formatMoneyGrouped(record.balance));
        }
    }

    /**
     * The instanceof checks run in this order, and an item matching none of the first four classes
     * is typed as a charge.
     */
    @Override
    public int getItemViewType(int position) {
        ExpenseMarker o = items.get(position);
        if (o instanceof AmountRecord) {
            return TYPE_HEAD;
        } else if (o instanceof EProjectItemData) {
            return TYPE_PROJECT;
        } else if (o instanceof CountHolder) {
            return TYPE_MORE;
        } else if (o instanceof DatedAmount) {
            return TYPE_DATE;
        }
        return TYPE_CHARGE;
    }

    static class ExpenseHeadViewHolder extends RecyclerView.ViewHolder {

        TextView headName;
        TextView headMoney;
        TextView doneText;
        TextView extraText;
        View doneLayout;
        View topDivider;

        public ExpenseHeadViewHolder(View itemView) {
            super(itemView);
            headName = (TextView) itemView.findViewById(R.id.head_name);
            headMoney = (TextView) itemView.findViewById(R.id.head_money);
            doneText = (TextView) itemView.findViewById(R.id.tv_done);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            doneLayout = itemView.findViewById(R.id.ll_done);
            topDivider = itemView.findViewById(R.id.top_div);
        }
    }

    static class ExpenseProjectViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        JZImageView projectImage;
        TextView projectName;
        TextView projectDetail;
        TextView moneyText;
        ImageView doneIcon;
        TextView extraText;

        public ExpenseProjectViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tv_date);
            projectImage = itemView.findViewById(R.id.iv_pimg);
            projectName = itemView.findViewById(R.id.p_name);
            projectDetail = itemView.findViewById(R.id.p_detail);
            moneyText = itemView.findViewById(R.id.tv_pmoney);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            doneIcon = itemView.findViewById(R.id.iv_done);
        }
    }

    static class ExpenseDateViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView totalText;

        public ExpenseDateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tv_date);
            totalText = itemView.findViewById(R.id.tv_dmoney);
        }
    }

    static class ExpenseChargeViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        JZImageView cameraIcon;
        TextView nameText;
        TextView moneyText;
        TextView memoText;
        TextView extraText;
        View memoLayout;
        View divider;
        View doneIcon;

        public ExpenseChargeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_bt);
            cameraIcon = itemView.findViewById(R.id.iv_camera);
            nameText = itemView.findViewById(R.id.tv_cname);
            moneyText = itemView.findViewById(R.id.tv_cmoney);
            memoText = itemView.findViewById(R.id.tv_memo);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            divider = itemView.findViewById(R.id.div);
            memoLayout = itemView.findViewById(R.id.ll_memo);
            doneIcon = itemView.findViewById(R.id.iv_done);
        }
    }

    /**
     * Has no fields; the row's padding and click handling are set in bindMoreItem.
     */
    static class ExpenseMoreViewHolder extends RecyclerView.ViewHolder {

        public ExpenseMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
