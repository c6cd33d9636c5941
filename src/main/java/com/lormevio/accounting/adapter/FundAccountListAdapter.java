/*
 * Shows fund accounts in a RecyclerView, grouped by kind code, with drag-to-reorder. setAccounts
 * or setExpandAllAndRefresh groups the flat accounts list (rebuildGroups), then applyFilter marks
 * each account visible against fundFilter and builds visibleGroups. rebuildDisplayItems then
 * flattens visibleGroups into displayItems as header rows, account rows and an optional reset or
 * footer row. Every position-based method reads displayItems. A drag swaps group orders or account
 * sort orders in place; when the drag ends, the holders call reorderAccounts, which regroups,
 * renumbers and saves the order through DataManager.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountStat;
import com.lormevio.accounting.data.category.CategoryGroup;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.data.category.Typed;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountOrderChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.antLoan.AntLoanAccountDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductListActivity;
import com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity;
import com.lormevio.accounting.jz.houseLoan.HouseLoanDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FundAccountListAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    /**
     * Row kinds returned by Typed.getKind(); the adapter casts TYPE_PARENT rows to CategoryGroup
     * and TYPE_CHILD rows to CategoryItem, so these values must match what those classes return.
     */
    private static final int TYPE_CHILD = 1;
    private static final int TYPE_RESET = 3;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_PARENT = 0;

    /**
     * Every account, kept in group order after rebuildGroups or reorderAccounts, with sort orders
     * renumbered 1..n in that order.
     */
    private List<CategoryItem> accounts = new ArrayList<>();
    /**
     * All groups built from accounts, one per kind code; they are looked up with contains/indexOf
     * so expand state and order carry over between rebuilds.
     */
    private List<CategoryGroup> groups = new ArrayList<>();
    private Context context;
    /**
     * Per-account statistics keyed by the account's getName() value; read at bind time for credit,
     * house loan and ant cash rows.
     */
    private HashMap<String, AccountStat> accountStats = new HashMap<>(2);
    /**
     * After applyFilter this holds every account, each with its visible flag set, not just the
     * visible ones.
     */
    private List<CategoryItem> visibleAccounts = new ArrayList<>();
    /**
     * Set by applyFilter when any account fails the filter; rebuildDisplayItems then appends a
     * FooterItem row.
     */
    private boolean hasHiddenAccounts;
    private List<Typed> displayItems = new ArrayList<>();
    /**
     * Either "all" or a comma-joined list of account names built by updateFilterFromSelection;
     * applyFilter tests each name with String.contains on it.
     */
    private String fundFilter = "all";
    private boolean amountVisible = true;
    /**
     * Starting expand state for groups built by rebuildGroups and reorderAccounts before any
     * earlier state is copied over.
     */
    private boolean expandAll;
    private ItemTouchHelper touchHelper;
    /**
     * Groups holding only visible accounts, with expand state and order copied from groups;
     * rebuildDisplayItems flattens this list, and drag reorders act on its group objects.
     */
    List<CategoryGroup> visibleGroups = new ArrayList<>();

    /**
     * context and touchHelper are only set for a non-null recyclerView, so the attach, detach and
     * view-creation methods depend on that. Swipe is turned off, which leaves only drag.
     */
    public FundAccountListAdapter(RecyclerView recyclerView) {
        if (recyclerView != null) {
            context = recyclerView.getContext();
            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
            touchHelper = new ItemTouchHelper(callback);
            callback.setSwipeEnable(false);
        }
    }

    /**
     * Only stores the filter; nothing changes on screen until applyFilter runs.
     */
    public void setFundFilter(String fundFilter) {
        this.fundFilter = fundFilter;
    }

    /**
     * A rebind is enough: onBindViewHolder reads amountVisible and shows a blank group total or
     * "******" for each account balance.
     */
    public void setAmountVisible(boolean amountVisible) {
        this.amountVisible = amountVisible;
        if (displayItems.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the flag, which newly built groups pick up on the next rebuildGroups or
     * reorderAccounts; setExpandAllAndRefresh applies it at once.
     */
    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void detachFromRecyclerView() {
        touchHelper.attachToRecyclerView(null);
    }


    /**
     * A null list is ignored. With ifRefresh false, accounts is replaced but groups and rows stay
     * stale until a later rebuild.
     */
    public void setAccounts(List<CategoryItem> accounts, boolean ifRefresh) {
        if (accounts != null) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            if (ifRefresh) {
                rebuildGroups(false);
                applyFilter();
            }
        }
    }

    /**
     * Groups accounts by kind code in order of first appearance and numbers the groups 1, 2, ...
     * It then writes the accounts back in group order and renumbers their sort orders. Example:
     * accounts a1(kind X, 1), a2(Y, 2), a3(X, 3) give X[a1, a3] with order 1 and Y[a2] with order
     * 2. The accounts become a1, a3, a2 with sort orders 1, 2, 3. a3 and a2 changed, so the order
     * is saved.
     */
    private void rebuildGroups(boolean forceRebuild) {
        List<CategoryGroup> newGroups = new ArrayList<>();
        int order = 1;
        for (CategoryItem item : accounts) {
            // A new group for this kind code that serves as the probe for contains/indexOf; it is
            // kept only when no group of that kind exists yet.
            CategoryGroup group = new CategoryGroup(item.getKindCode());
            group.setExpanded(expandAll);
            if (newGroups.contains(group)) {
                CategoryGroup grp = newGroups.get(newGroups.indexOf(group));
                grp.addItem(item);
            } else {
                // When not forced, expand state comes from the previous group of the same kind;
                // when forced, every group keeps expandAll.
                if (!forceRebuild) {//刷新
                    if (groups.contains(group)) {
                        group.setExpanded(groups.get(groups.indexOf(group)).isExpanded());
                    }
                }

                group.addItem(item);
                group.setOrder(order++);
                newGroups.add(group);
            }
        }

        groups.clear();
        groups.addAll(newGroups);

        accounts.clear();
        boolean fixSortOrder = false;
        int sortOrder = 0;
        for (CategoryGroup grp : groups) {
            for (CategoryItem ci : grp.getItems()) {
                // Pre-increment makes the expected sequence start at 1; any mismatch is
                // overwritten and marks the list for saving.
                if (ci.getSortOrder() != ++sortOrder) {
                    fixSortOrder = true;
                    ci.setSortOrder(sortOrder);
                }
                accounts.add(ci);
            }
        }
        if (fixSortOrder) {
            saveAccountOrder();
        }
    }


    /**
     * Recomputes visibility from fundFilter and rebuilds visibleGroups and the rows. Example:
     * filter "a1,a3" with a1 and a2 of kind X and a3 of kind Y hides a2. That gives visibleGroups
     * X[a1] and Y[a3], sets hasHiddenAccounts, and adds a footer row.
     */
    public void applyFilter() {
        hasHiddenAccounts = false;
        visibleAccounts.clear();
        for (CategoryItem item : accounts) {
            if (!"all".equals(fundFilter) && !fundFilter.contains(item.getName())) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            visibleAccounts.add(item);
        }

        visibleGroups.clear();
        for (CategoryItem item : visibleAccounts) {
            if (item.isVisible()) {
                CategoryGroup group = new CategoryGroup(item.getKindCode());
                if (visibleGroups.contains(group)) {
                    CategoryGroup grp = visibleGroups.get(visibleGroups.indexOf(group));
                    grp.addItem(item);
                } else {
                    // Expand state and order come from the full group of the same kind, so
                    // collapsing and reordering survive filtering.
                    if (groups.contains(group)) {
                        CategoryGroup grp = groups.get(groups.indexOf(group));
                        group.setExpanded(grp.isExpanded());
                        group.setOrder(grp.getOrder());
                    }
                    group.addItem(item);
                    visibleGroups.add(group);
                }
            } else {
                hasHiddenAccounts = true;
            }
        }

        if (visibleAccounts.size() < accounts.size()) {
            hasHiddenAccounts = true;
        }

        rebuildDisplayItems();
    }

    /**
     * Drag callback: swaps two rows of the same kind and returns false to refuse any other move.
     * Positions are normalised so that big is always the larger index.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean moved = false;
        int small;
        int big;
        if (fromPosition < toPosition) {
            small = fromPosition;
            big = toPosition;
        } else {
            big = fromPosition;
            small = toPosition;
        }

        int size = displayItems.size();
        if (big >= 0 && big < size && small >= 0 && small < size) {
            // lowerItem is the row at the larger index, upperItem the row at the smaller one.
            Typed lowerItem = displayItems.get(big);
            Typed upperItem = displayItems.get(small);
            if (lowerItem.getKind() == upperItem.getKind()) {
                if (lowerItem.getKind() == TYPE_PARENT) {
                    CategoryGroup lowerGroup = (CategoryGroup) lowerItem;
                    CategoryGroup upperGroup = (CategoryGroup) upperItem;
                    // Swapping the order values is what reorderAccounts later sorts groups by, so
                    // the new order persists after the drag.
                    int order = lowerGroup.getOrder();
                    lowerGroup.setOrder(upperGroup.getOrder());
                    upperGroup.setOrder(order);
                    // An expanded group moves as its header plus children. Example: header at 0
                    // dragged onto an expanded header at 3 with 2 children: rows 3..5 move to
                    // 0..2, and each row gets its own notifyItemMoved.
                    int childCount = lowerGroup.isExpanded() ? lowerGroup.getItems().size() : 0;
                    // The slice is copied before removal because subList is a live view of
                    // displayItems and would be invalidated by the removal.
                    List<Typed> sub = new ArrayList<>(displayItems.subList(big, big + childCount + 1));
                    // The slice is removed by position, so rows that compare equal to anything,
                    // such as FooterItem and ResetItem, stay in place.
                    displayItems.subList(big, big + childCount + 1).clear();
                    displayItems.addAll(small, sub);
                    notifyItemMoved(big, small);
                    if (childCount > 0) {
                        for (int i = 1; i <= childCount; i++) {
                            notifyItemMoved(big + i, small + i);
                        }
                    }

                    moved = true;
                } else {
                    // Accounts swap only inside one group, found by walking up to the nearest
                    // header row; a drop into another group returns false.
                    int lowerParentPos = findParentPosition(big);
                    int upperParentPos = findParentPosition(small);
                    if (lowerParentPos == upperParentPos) {//在同一组内
                        CategoryItem lowerCi = (CategoryItem) lowerItem;
                        CategoryItem upperCi = (CategoryItem) upperItem;
                        int lowerOrder = lowerCi.getSortOrder();
                        // The editable flag stays with the position rather than the account, since
                        // rebuildDisplayItems marks only the first child editable.
                        boolean temp = lowerCi.isEditable();
                        lowerCi.setEditable(upperCi.isEditable());
                        upperCi.setEditable(temp);
                        lowerCi.setSortOrder(upperCi.getSortOrder());
                        upperCi.setSortOrder(lowerOrder);
                        displayItems.remove(big);
                        displayItems.add(small, lowerItem);
                        CategoryGroup group = (CategoryGroup) displayItems.get(upperParentPos);
                        // Resorts the group's own item list by CategoryItem natural order so it
                        // agrees with the swapped sort orders before reorderAccounts runs.
                        Collections.sort(group.getItems());
                        notifyItemMoved(big, small);
                        // Rebinds both swapped rows with payload 0.
                        notifyItemChanged(big, 0);
                        notifyItemChanged(small, 0);

                        moved = true;
                    }
                }
            }
        }

        return moved;
    }

    /**
     * Returns the position of the header above a child row. It throws IllegalArgumentException if
     * childPos is not a child row, and IllegalStateException if no header lies above it.
     */
    private int findParentPosition(int childPos) {
        Typed item = displayItems.get(childPos);
        if (item.getKind() != TYPE_CHILD) {
            throw new IllegalArgumentException("childPos is not child!");
        }

        for (int pos = childPos - 1; pos >= 0; pos--) {
            item = displayItems.get(pos);
            if (item.getKind() == TYPE_PARENT) {
                return pos;
            }
        }

        throw new IllegalStateException("No parent found!");
    }

    /**
     * Left empty because swiping is turned off in the constructor.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Runs when a drag ends. It sorts accounts by natural order (the swapped sort orders) and
     * regroups them, reusing each kind's expand state. It then copies group orders from
     * visibleGroups, since those objects carry the swaps made during the drag. Finally it sorts
     * groups, renumbers child sort orders 1..n, and always saves the order.
     */
    private void reorderAccounts() {
        Collections.sort(accounts);
        List<CategoryGroup> newGroups = new ArrayList<>();
        int order = 1;
        for (CategoryItem item : accounts) {
            CategoryGroup group = new CategoryGroup(item.getKindCode());
            group.setExpanded(expandAll);
            if (newGroups.contains(group)) {
                CategoryGroup grp = newGroups.get(newGroups.indexOf(group));
                grp.addItem(item);
            } else {
                if (groups.contains(group)) {
                    CategoryGroup grp = groups.get(groups.indexOf(group));
                    group.setExpanded(grp.isExpanded());
                }
                group.addItem(item);
                group.setOrder(order++);
                newGroups.add(group);
            }
        }

        groups.clear();
        groups.addAll(newGroups);
        // Groups hidden by the filter keep the order they got from first appearance in the sorted
        // accounts.
        for (CategoryGroup grp : visibleGroups) {
            if (groups.contains(grp)) {
                CategoryGroup rebuiltGroup = groups.get(newGroups.indexOf(grp));
                rebuiltGroup.setOrder(grp.getOrder());
            }
        }
        Collections.sort(groups);

        boolean needResort = false;

        // Numbering follows group order, so accounts of an earlier group always get lower sort
        // orders than any later group.
        int sortOrder = 1;
        for (CategoryGroup grp : groups) {
            for (CategoryItem ci : grp.getItems()) {
                if (ci.getSortOrder() != sortOrder) {
                    needResort = true;
                    ci.setSortOrder(sortOrder);
                }
                sortOrder++;
            }
        }

        if (needResort) {
            Collections.sort(accounts);
        }
        Collections.sort(visibleAccounts);

        saveAccountOrder();
    }

    /**
     * The reset and footer rows share one layout and hide different children in their holders.
     * Clicks on a header toggle its expansion, a footer click clears the filter, and a child click
     * opens the account's screen.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_RESET) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent, false);
            holder = new ResetViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent, false);
            FooterViewHolder footerHolder = new FooterViewHolder(view);
            holder = footerHolder;
            footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFundFilter();
                }
            });
        } else if (viewType == TYPE_PARENT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_fund_list_p, parent, false);
            final GroupViewHolder groupHolder = new GroupViewHolder(view, this);
            holder = groupHolder;
            groupHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getAdapterPosition returns -1 while the adapter is changing, so clicks
                        // in that window are skipped.
                        int position = groupHolder.getAdapterPosition();
                        if (position >= 0 && position < displayItems.size()) {
                            CategoryGroup group = (CategoryGroup) displayItems.get(position);
                            group.toggleExpanded();
                            // The row's object is a visibleGroups member; storing it in groups
                            // keeps the toggled expand state, which applyFilter copies back on
                            // later rebuilds.
                            if (groups.contains(group)) {
                                groups.set(groups.indexOf(group), group);
                            }
                            rebuildDisplayItems();
                        }
                    } catch (Exception e) {
                        new Logger("fundaccountlistadapter").error("parentclick failed", e);
                    }
                }
            });
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_child, parent, false);
            final AccountViewHolder accountHolder = new AccountViewHolder(view, this);
            holder = accountHolder;
            accountHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = accountHolder.getAdapterPosition();
                    if (position >= 0 && position < displayItems.size()) {
                        CategoryItem item = (CategoryItem) displayItems.get(position);
                        // getName() is what is passed as the fund id to each detail screen.
                        String fundId = item.getName();
                        String kindCode = item.getKindCode();
                        // The first kind check that matches wins; kinds none of them recognise
                        // open the normal account screen.
                        if (FundAccount.isHouseLoanAccount(kindCode)) {
                            Intent intent = HouseLoanDetailActivity.createIntent(context, fundId);
                            context.startActivity(intent);
                        } else if (FundAccount.isLoanTypeAccount(kindCode)) {
                            Intent intent = LoanOwedRecordActivity.newIntent(context, fundId);
                            context.startActivity(intent);
                        } else if (FundAccount.isFixedFINPROAccount(kindCode)) {
                            Intent intent = FixedFINProductListActivity.getStartIntent(context, fundId);
                            context.startActivity(intent);
                        } else if (FundAccount.isExpenseTypeAccount(kindCode)) {
                            // The expense screen gets no fund id.
                            Intent intent = new Intent(context, ExpenseActivity.class);
                            context.startActivity(intent);
                        } else if (FundAccount.isCreditTypeAccount(kindCode)) {
                            Intent intent = CreditAccountDetailActivity.newIntent(context, fundId);
                            context.startActivity(intent);
                            EventTracker.trackEvent(JZApp.getAppContext(), "credit_detail", "信用卡/花呗详情");
                        } else if (FundAccount.isAntCashNowAccount(kindCode)) {
                            Intent intent = AntLoanAccountDetailActivity.newIntent(context, fundId);
                            context.startActivity(intent);
                            EventTracker.trackEvent(JZApp.getAppContext(), "ant_loan_detail", "借呗详情");
                        } else {
                            Intent intent = NormalAccountDetailActivity.newIntent(context, fundId);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
        return holder;
    }

    /**
     * Inner class, so it reads displayItems and calls the enclosing adapter's notify methods.
     * Starting a drag collapses an expanded group so it moves as one row. Releasing re-expands it
     * at its new position, sorts visibleGroups and calls reorderAccounts to save the result.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        TextView nameView;
        TextView totalView;
        JZImageView indicatorView;
        View contentView;
        private boolean collapsedOnSelect;
        private FundAccountListAdapter adapter;

        public GroupViewHolder(View itemView, FundAccountListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            contentView = itemView.findViewById(R.id.ll_content);
            nameView = (TextView) itemView.findViewById(R.id.card_p1_name);
            totalView = (TextView) itemView.findViewById(R.id.total_money);
            indicatorView = (JZImageView) itemView.findViewById(R.id.indicator);
        }

        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            int position = getAdapterPosition();
            if (position < 0 || position >= displayItems.size()) {
                return;
            }

            CategoryGroup group = (CategoryGroup) displayItems.get(position);
            if (group.isExpanded()) {//折叠
                collapsedOnSelect = true;
                // Removes exactly the group's children, which sit directly after the header while
                // it is expanded.
                displayItems.subList(position + 1, position + 1 + group.getItems().size()).clear();
                group.setExpanded(false);
                notifyItemRangeRemoved(position + 1, group.getItems().size());
            } else {
                collapsedOnSelect = false;
            }

        }


        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            // Only a group this holder collapsed is re-expanded; one collapsed before the drag
            // stays collapsed.
            if (collapsedOnSelect) {
                int position = getAdapterPosition();
                if (position < 0 || position >= displayItems.size()) {
                    return;
                }
                CategoryGroup group = (CategoryGroup) displayItems.get(position);
                if (!group.isExpanded()) {
                    displayItems.addAll(position + 1, group.getItems());
                    group.setExpanded(true);
                    notifyItemRangeInserted(position + 1, group.getItems().size());
                }
                collapsedOnSelect = false;
            }
            // Sorts visibleGroups by natural order before reorderAccounts copies their orders.
            Collections.sort(visibleGroups);
            if (adapter != null) {
                adapter.reorderAccounts();
            }
        }

    }

    /**
     * Hides empty_layout; its drag hooks do nothing.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }

    /**
     * Hides tv_reset in the shared layout.
     */
    public static class ResetViewHolder extends RecyclerView.ViewHolder {
        public ResetViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.tv_reset).setVisibility(View.GONE);
        }
    }

    /**
     * Enlarges the row while dragging; on release it calls reorderAccounts so the swapped sort
     * orders are saved.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        JZImageView iconView;
        TextView nameView;
        TextView balanceView;
        TextView dateView;
        TextView memoView;
        TextView creditMemoView;
        View divider;
        private FundAccountListAdapter adapter;

        public AccountViewHolder(View view, FundAccountListAdapter adapter) {
            super(view);
            this.adapter = adapter;
            iconView = (JZImageView) view.findViewById(R.id.fund_icon);
            nameView = (TextView) view.findViewById(R.id.account_name);
            memoView = (TextView) view.findViewById(R.id.account_memo);
            balanceView = (TextView) view.findViewById(R.id.account_left_money);
            dateView = (TextView) view.findViewById(R.id.credit_date);
            divider = view.findViewById(R.id.div);
            creditMemoView = (TextView) view.findViewById(R.id.credit_memo);
        }

        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            if (adapter != null) {
                adapter.reorderAccounts();
            }
        }
    }

    /**
     * Header rows show name, total, an up or down triangle for expansion, and a gradient from the
     * group's colours. Account rows show an icon, name, balance and memo texts, with extra lines
     * for credit, house loan and ant cash kinds.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == TYPE_PARENT) {
            GroupViewHolder headerViewHolder = (GroupViewHolder) holder;
            CategoryGroup group = (CategoryGroup) displayItems.get(position);
            //设置标题
            headerViewHolder.nameView.setText(group.getName());
            headerViewHolder.totalView.setText(amountVisible ? AppUtils.formatMoneyGrouped(group.getTotal()) : "");
            //设置收缩状态
            headerViewHolder.indicatorView.setImageResource(group.isExpanded() ?
                    R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
            //设置背景色渐变
            GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(context, group.getColor(), group.getLightColor());
            headerViewHolder.contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            headerViewHolder.contentView.setBackgroundDrawable(drawable);

        } else if (itemType == TYPE_CHILD) {
            CategoryItem item = (CategoryItem) displayItems.get(position);
            boolean tallRow = true;
            boolean hasFundSymbol = false;
            AccountViewHolder viewHolder = (AccountViewHolder) holder;
            // An account without a tag gets the icon named "color_" plus its label.
            if (StringUtils.isEmpty(item.getTag()))
                viewHolder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                        .imageName("color_" + item.getLabel()));
            else
                viewHolder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                        .imageName(item.getTag()));
            // The visible name comes from getCode(), not getName().
            viewHolder.nameView.setText(item.getCode());
            if (amountVisible)
                viewHolder.balanceView.setText(AppUtils.formatMoneyGrouped(item.getAmount()));
            else
                viewHolder.balanceView.setText("******");
            // Every optional view is reset on each bind because holders are recycled and may still
            // show another account's state.
            viewHolder.memoView.setVisibility(View.GONE);
            viewHolder.dateView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(item.getSymbol())) {//资产备注
                viewHolder.memoView.setText(item.getSymbol());
                viewHolder.memoView.setVisibility(View.VISIBLE);
                hasFundSymbol = true;
            }

            viewHolder.creditMemoView.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.GONE);

            // For the three special kinds, memoView is overwritten with a quota or repayment line,
            // so any symbol text moves to creditMemoView with the divider.
            if (FundAccount.isCreditTypeAccount(item.getKindCode())) {
                viewHolder.memoView.setVisibility(View.VISIBLE);
                AccountStat stat = accountStats.get(item.getName());
                if (!TextUtils.isEmpty(item.getSymbol())) {
                    viewHolder.creditMemoView.setVisibility(View.VISIBLE);
                    viewHolder.divider.setVisibility(View.VISIBLE);
                    viewHolder.creditMemoView.setText(item.getSymbol());
                }
                if (stat == null) {
                    viewHolder.dateView.setVisibility(View.GONE);
                    viewHolder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s", "0"));
                } else if (stat.getDaysToBillDay() < stat.getDaysToRepayDay()) {//账单
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                    viewHolder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s", AppUtils.formatMoneyGrouped(stat.getCreditExtra().getQuota())));
                    if (stat.getDaysToBillDay() == 0) {
                        viewHolder.dateView.setText("今天是账单日");
                    } else {
                        viewHolder.dateView.setText(String.format(Locale.getDefault(), "距账单日%d天", stat.getDaysToBillDay()));
                    }
                } else {
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                    viewHolder.memoView.setText(String
                            .format(Locale.getDefault(), "信用卡额度%s", AppUtils.formatMoneyGrouped(stat.getCreditExtra().getQuota())));
                    if (stat.getDaysToRepayDay() == 0) {
                        viewHolder.dateView.setText("今天是还款日");
                    } else {
                        viewHolder.dateView.setText(String.format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                    }
                }

            } else if (FundAccount.isHouseLoanAccount(item.getKindCode())) {
                viewHolder.memoView.setVisibility(View.VISIBLE);
                AccountStat stat = accountStats.get(item.getName());
                if (!TextUtils.isEmpty(item.getSymbol())) {
                    viewHolder.creditMemoView.setVisibility(View.VISIBLE);
                    viewHolder.divider.setVisibility(View.VISIBLE);
                    viewHolder.creditMemoView.setText(item.getSymbol());
                }
                if (stat == null) {
                    viewHolder.dateView.setVisibility(View.GONE);
                    viewHolder.memoView.setText(String.format(Locale.getDefault(), "已还金额%s", "0"));
                } else {
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                    if (stat.getDaysToRepayDay() == 0) {
                        viewHolder.dateView.setText("今天是还款日");
                    } else {
                        viewHolder.dateView.setText(String.format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                    }
                    // An isSettle value of 0 shows the repaid amount, formatted with formatMoney
                    // instead of the grouped format; any other value shows the settled text.
                    if (stat.getHouseLoan().getIsSettle() == 0) { //待结清
                        viewHolder.memoView.setText(String.format(Locale.getDefault(), "已还金额%s", AppUtils.formatMoney(stat.getRepaidMoney())));
                    } else {
                        viewHolder.memoView.setText("已结清");
                    }
                }
            } else if (FundAccount.isAntCashNowAccount(item.getKindCode())) {
                viewHolder.memoView.setVisibility(View.VISIBLE);
                AccountStat stat = accountStats.get(item.getName());
                if (!TextUtils.isEmpty(item.getSymbol())) {
                    viewHolder.creditMemoView.setVisibility(View.VISIBLE);
                    viewHolder.divider.setVisibility(View.VISIBLE);
                    viewHolder.creditMemoView.setText(item.getSymbol());
                }
                if (stat == null) {
                    viewHolder.dateView.setVisibility(View.GONE);
                    viewHolder.memoView.setText(String.format(Locale.getDefault(), "蚂蚁借呗额度%s", "0"));
                } else {
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                    viewHolder.memoView.setText(String
                            .format(Locale.getDefault(), "蚂蚁借呗额度%s", AppUtils.formatMoneyGrouped(stat.getAntCashNow().getQuota())));
                    if (stat.getDaysToRepayDay() == 0) {
                        viewHolder.dateView.setText("今天是还款日");
                    } else {
                        viewHolder.dateView.setText(String.format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                    }
                }
            } else {
                // Plain accounts are tall only when they have a symbol memo; the three special
                // kinds are always tall.
                tallRow = hasFundSymbol;
            }
            // Height is set on each bind for the same recycling reason: 70dp for tall rows, 55dp
            // otherwise.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (tallRow) {
                layoutParams.height = AppUtils.dpToPx(context, 70);
            } else {
                layoutParams.height = AppUtils.dpToPx(context, 55);
            }
            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.postInvalidate();
            holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

    }

    /**
     * Forcing the rebuild drops every group's earlier expand state, so all groups take the new
     * value.
     */
    public void setExpandAllAndRefresh(boolean expand) {
        expandAll = expand;
        rebuildGroups(true);
        applyFilter();
    }

    /**
     * Marks every account visible and sets the filter to "all" at once, then saves it through the
     * user's extra data. The rows refresh and AccountChangedEvent is posted only when that update
     * reports a count above 0.
     */
    public void resetFundFilter() {
        for (CategoryItem item : accounts) {
            item.setVisible(true);
        }
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundIds("all");
        this.fundFilter = "all";
        DataManager.getInstance().getUserExtraService().updateUserExtra(context, userExtra).compose(JZApp.workerSThreadChange()).subscribe(new io.reactivex.functions.Consumer() {
            @Override
            public void accept(Object result) throws Exception {
                onResult((Integer) result);
            }

            public void onResult(Integer integer) throws Exception {
                if (integer > 0) {
                    applyFilter();
                    JZApp.getEBus().post(new AccountChangedEvent(null, 1));
                }
            }
        });
    }


    /**
     * Marker row with kind TYPE_FOOTER and no data.
     */
    static class FooterItem implements Typed {

        @Override
        public int getKind() {
            return TYPE_FOOTER;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }

    /**
     * Marker row shown on its own when no group is visible.
     */
    static class ResetItem implements Typed {

        @Override
        public int getKind() {
            return TYPE_RESET;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }


    /**
     * Rebuilds fundFilter from the visible flags, which the caller may have changed on the items
     * from getVisibleAccounts. Example: a1 visible, a2 hidden, a3 visible gives "a1,a3". If every
     * account is visible, the filter becomes "all" and no footer appears.
     */
    public void updateFilterFromSelection() {
        for (CategoryItem item : visibleAccounts) {
            if (accounts.contains(item)) {
                accounts.set(accounts.indexOf(item), item);
            }
        }

        StringBuilder fundIds = new StringBuilder();
        boolean allCheck = true;
        for (CategoryItem item : accounts) {
            if (item.isVisible()) {
                fundIds.append(item.getName()).append(",");
            } else {
                allCheck = false;
            }
        }
        // Drops the trailing comma left by the join.
        if (fundIds.length() > 0) {
            fundIds.deleteCharAt(fundIds.length() - 1);
        }
        if (allCheck) {
            fundFilter = "all";
        } else {
            fundFilter = fundIds.toString();
        }
        applyFilter();
    }


    /**
     * Stores the stat and rebinds the first row for that account. If the account has no row
     * (collapsed group or filtered out), the stat is only stored and is used at its next bind.
     */
    public void setAccountStat(String accountId, AccountStat stat) {
        accountStats.put(accountId, stat);
        int index = -1;
        for (int i = 0; i < displayItems.size(); i++) {
            Typed item = displayItems.get(i);
            if (item.getKind() == TYPE_CHILD && accountId.equals(((CategoryItem) item).getName())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * Returns the internal list, so callers act on the same items the adapter holds.
     */
    public List<CategoryItem> getVisibleAccounts() {
        return visibleAccounts;
    }

    /**
     * Read-only view; changes must go through setAccounts.
     */
    public List<CategoryItem> getAccounts() {
        return Collections.unmodifiableList(accounts);
    }


    @Override
    public int getItemViewType(int position) {
        return displayItems.get(position).getKind();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Saves each account with only its name, the current user id and its position 1..n in
     * accounts; the items' own sort orders are not read.
     */
    public void saveAccountOrder() {
        List<FundAccount> temp = new ArrayList<>(accounts.size());
        int order = 1;
        for (CategoryItem item : accounts) {
            FundAccount account = new FundAccount(item.getName());
            account.setUserId(JZApp.getCurrentUser().getUserId());
            account.setOrder(order++);
            temp.add(account);
        }
        saveAccounts(temp);
    }

    /**
     * The save runs through JZApp.workerSThreadChange(). On success it logs the change count,
     * posts AccountOrderChangedEvent and schedules a delayed sync.
     */
    private void saveAccounts(List<FundAccount> list) {
        DataManager.getInstance().getFundAccountService().saveFundAccountsOrder(JZApp.getAppContext(), list).compose(JZApp.workerSThreadChange()).subscribe(new io.reactivex.functions.Consumer() {
            @Override
            public void accept(Object result) throws Exception {
                onResult((Integer) result);
            }

            public void onResult(Integer integer) throws Exception {
                new Logger().debug("saveOrder ok, change count %d", integer);
                JZApp.getEBus().post(new AccountOrderChangedEvent());
                JZApp.doDelaySync();
            }
        });
    }

    /**
     * Header rows come from visibleGroups in list order, each followed by its children when
     * expanded. The rebuild then refreshes all rows at once, so item animations are not used.
     */
    private void rebuildDisplayItems() {
        displayItems.clear();
        if (visibleGroups.size() == 0) {
            displayItems.add(new ResetItem());
        } else {
            for (CategoryGroup g : visibleGroups) {
                displayItems.add(g);
                if (g.isExpanded()) {
                    displayItems.addAll(g.getItems());
                    // Each group is created with one item added, so index 0 exists whenever the
                    // group is listed.
                    g.getItems().get(0).setEditable(true);//第一个是可编辑
                }
            }
        }

        if (hasHiddenAccounts) {
            displayItems.add(new FooterItem());
        }

        notifyDataSetChanged();
    }
}
