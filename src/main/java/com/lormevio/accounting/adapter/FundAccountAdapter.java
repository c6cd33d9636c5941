/*
 * Backs a RecyclerView list of fund accounts, each a CategoryItem, with filtering, a collapsible
 * divider row and drag-to-reorder through an ItemTouchHelper. filterByIds moves the matching
 * accounts to the front and sets dividerPosition to their count. When binding, clicking and
 * moving, an adapter position past the divider row is shifted back by one to reach the list index.
 * Binding reads per-account summaries supplied through updateSummary for credit, house loan and
 * isAntCashNowAccount kinds. When a row is released, the view holder calls saveOrder, which writes
 * the list order through DataManager and then posts AccountOrderChangedEvent.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.FundAccount;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

public class FundAccountAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    /**
     * TYPE_DIVIDER is the single row at the divider index, TYPE_HIDDEN marks the rows after it and
     * TYPE_NORMAL the rest. Hidden rows still use the account layout and bindItem; only the type
     * value differs, so RecyclerView pools them separately.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_HIDDEN = 2;
    /**
     * Built in the constructor, but it only receives touch events after attachToRecyclerView.
     */
    private ItemTouchHelper touchHelper;
    private Context context;
    /**
     * Backing list in display order, without the divider row. filterByIds replaces the instance,
     * so a list taken from getAccounts before that no longer follows the adapter.
     */
    private List<CategoryItem> accounts = new LinkedList<>();
    /**
     * -1 means no divider. Otherwise it is the number of filtered accounts at the front of the
     * list and also the adapter position of the divider row, so list index i at or beyond it is
     * shown at adapter position i + 1.
     */
    private int dividerPosition = -1;
    /**
     * While true, only the accounts before the divider plus the divider row are counted; tapping
     * the divider flips it.
     */
    private boolean collapsed = true;

    /**
     * When false, every balance is masked instead of formatted.
     */
    private boolean balanceVisible = true;
    /**
     * Account summaries keyed by account name, read when binding credit, house loan and
     * isAntCashNowAccount rows; a missing entry makes those rows show zero placeholder text.
     */
    private HashMap<String, AccountStat> summaries = new HashMap<>(2);

    /**
     * Only the context is taken from recyclerView. The touch helper is built here with swipe
     * turned off, but dragging works only once attachToRecyclerView is called.
     */
    public FundAccountAdapter(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(callback);
        callback.setSwipeEnable(false);
    }

    public void setBalanceVisible(boolean b) {
        balanceVisible = b;
        // Every row shows a balance, hence a full refresh.
        notifyDataSetChanged();
    }


    //从RecyclerView中添加拖动事件,这里使用ItemTouchHelper，这样就不需要写拖动和滑动的touch事件了。
    public void attachToRecyclerView(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    //从RecyclerView中脱离绑定的事件
    public void detachFromRecyclerView() {
        touchHelper.attachToRecyclerView(null);
    }

    /**
     * Copies the given items into the existing list; a null argument is ignored and the current
     * list stays. dividerPosition and collapsed are not touched, so a divider left by an earlier
     * filter keeps its old index.
     */
    public void setAccounts(List<CategoryItem> accounts, boolean notify) {
        if (accounts != null) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Null or empty ids make every account visible and drop the divider while keeping the list
     * order. Otherwise accounts whose name matches an id move to the front in their original
     * relative order, and the rest follow. For example, [A,B,C,D] with ids {B,D} becomes [B,D,A,C]
     * with dividerPosition 2. The view is always refreshed; notify only decides whether the new
     * order is persisted through saveOrder.
     */
    public void filterByIds(String[] ids, boolean notify) {
        if (ids == null || ids.length == 0) {
            for (CategoryItem item : accounts)
                item.setVisible(true);
            this.dividerPosition = -1;
        } else {
            List<CategoryItem> result = new LinkedList<>();
            // i numbers sortOrder from 1 in the order before filtering; p is the insert point for
            // the next match and ends as the match count.
            int i = 1, p = 0;
            for (CategoryItem item : accounts) {
                //允许所有的项都参与排序
                item.setSortOrder(i++);
                if (containsId(item, ids)) {
                    item.setVisible(true);
                    //仅将可见的提前
                    result.add(p++, item);
                } else {
                    item.setVisible(false);
                    result.add(item);
                }
            }
            this.dividerPosition = p;
            // The list instance is replaced, not refilled.
            this.accounts = result;
        }
        notifyDataSetChanged();
        if (notify) {
            saveOrder();
        }
    }

    /**
     * Linear scan comparing the account name with each id by equals; it returns true on the first
     * match and false for an empty array.
     */
    private boolean containsId(CategoryItem item, String[] ids) {
        boolean rs = false;
        for (String id : ids) {
            if (item.getName().equals(id)) {
                rs = true;
                break;
            }
        }
        return rs;

    }

    /**
     * A read-only view over the live list, not a copy. Without a divider it covers the whole list;
     * otherwise it covers the first min(dividerPosition, size) accounts.
     */
    public List<CategoryItem> getVisibleAccounts() {
        if (dividerPosition == -1) {
            return Collections.unmodifiableList(accounts);
        } else {
            int end = Math.min(dividerPosition, accounts.size());
            return Collections.unmodifiableList(accounts.subList(0, end));
        }
    }

    /**
     * Returns the internal mutable list itself; changes made through it trigger no adapter
     * notification.
     */
    public List<CategoryItem> getAccounts() {
        return accounts;
    }

    public boolean hasNoDivider() {
        return dividerPosition == -1;
    }

    /**
     * The summary is stored even when no account matches, and a later summary for the same code
     * replaces the earlier one. If a match exists, the index of the first account whose name
     * equals fundCode is notified, so bindItem reads the new entry.
     */
    public void updateSummary(String fundCode, AccountStat summary) {
        summaries.put(fundCode, summary);
        //有影响的项
        int p = -1;
        for (int i = 0; i < accounts.size(); i++) {
            CategoryItem fund = accounts.get(i);
            if (fundCode.equals(fund.getName())) {
                p = i;
                break;
            }
        }
        if (p >= 0)
            notifyItemChanged(p);
    }

    @Override
    public int getItemCount() {
        int count = accounts.size();
        // Without a divider, or with one at the end of the list, no divider row is counted.
        // Otherwise the expanded list adds one row for the divider, while the collapsed list shows
        // the accounts before it plus the divider. For example, 5 accounts with dividerPosition 3
        // give 4 rows collapsed and 6 expanded.
        if (dividerPosition == -1 || dividerPosition == count) {
            return count;
        } else {
            if (!collapsed) {
                return count + 1;
            } else {
                return Math.max(0, Math.min(dividerPosition, count)) + 1;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The divider gets the fixed id Long.MAX_VALUE. For a position below the item count, the
        // id is the hashCode of the name of the account at that same list index; otherwise the
        // position itself is returned.
        int type = getItemViewType(position);
        if (type == TYPE_DIVIDER) {
            return Long.MAX_VALUE;
        } else {
            if (position < getItemCount()) {
                position = accounts.get(position).getName().hashCode();
            }
            return position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_NORMAL;
        if (dividerPosition != -1) {
            // The divider sits at dividerPosition clamped to the list size, and every row after it
            // is typed hidden.
            int pos = Math.min(dividerPosition, accounts.size());
            if (position == pos) {
                type = TYPE_DIVIDER;
            } else if (position >= pos) {
                type = TYPE_HIDDEN;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // A tap on the divider flips collapsed; a full refresh is needed because getItemCount
        // depends on that flag.
        if (viewType == TYPE_DIVIDER) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_left_div, parent, false);
            DividerViewHolder dividerViewHolder = new DividerViewHolder(view);
            holder = dividerViewHolder;
            dividerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapsed = !collapsed;
                    notifyDataSetChanged();
                }
            });
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_fund_account_left, parent, false);
            final AccountViewHolder accountViewHolder = new AccountViewHolder(this, view);
            holder = accountViewHolder;
            accountViewHolder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            accountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = accountViewHolder.getAdapterPosition();
                    // Maps the adapter position back to a list index by stepping over the divider
                    // row. A position of -1, or one beyond the list, falls through to the log
                    // branch.
                    if (dividerPosition != -1) {
                        if (position > dividerPosition)
                            position--;
                    }
                    if (position >= 0 && position < accounts.size()) {
                        String fundId = accounts.get(position).getName();
                        String kindCode = accounts.get(position).getKindCode();
                        // Accounts are routed by kind code, checked in this order, so a kind
                        // passing several tests opens the first matching screen. Every screen
                        // except the expense screen receives the account name as fundId.
                        if (FundAccount.isHouseLoanAccount(kindCode)) {
                            Intent intent=HouseLoanDetailActivity.createIntent(context,fundId);
                            context.startActivity(intent);
                        } else if (FundAccount.isLoanTypeAccount(kindCode)) {
                            Intent intent=LoanOwedRecordActivity.newIntent(context, fundId);
                            context.startActivity(intent);
                        } else if (FundAccount.isFixedFINPROAccount(kindCode)) {
                                Intent intent=FixedFINProductListActivity.getStartIntent(context, fundId);
                                context.startActivity(intent);
                        } else if (FundAccount.isExpenseTypeAccount(kindCode)) { // 进入支出界面
                            Intent intent=new Intent(context, ExpenseActivity.class);
                            context.startActivity(intent);
                        } else if (FundAccount.isCreditTypeAccount(kindCode)) {
                            Intent intent=CreditAccountDetailActivity.newIntent(context,fundId);
                            context.startActivity(intent);
                            // Only the credit and isAntCashNowAccount branches record a tracking
                            // event.
                            EventTracker.onEvent(JZApp.getAppContext(), "credit_detail", "信用卡/花呗详情");
                        } else if (FundAccount.isAntCashNowAccount(kindCode)) {
                            Intent intent=AntLoanAccountDetailActivity.newIntent(context,fundId);
                            context.startActivity(intent);
                            EventTracker.onEvent(JZApp.getAppContext(), "ant_loan_detail", "借呗详情");
                        } else {
                            Intent intent=NormalAccountDetailActivity.newIntent(context,fundId);
                            context.startActivity(intent);
                        }
                    } else {
                        new Logger().d("onClick with illegal adapter position !");
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider rows get the divider binding; normal and hidden rows both go to bindItem.
        int type = getItemViewType(position);
        if (type == TYPE_DIVIDER) {
            bindDividerHolder((DividerViewHolder) holder);
        } else {
            bindItem((AccountViewHolder) holder, position);
        }
    }

    private void bindDividerHolder(DividerViewHolder holder) {
        // When expanded, the message is hidden and the arrow is turned 180 degrees; when
        // collapsed, the message is shown and the arrow sits at 0.
        if (!collapsed) {
            holder.messageView.setVisibility(View.GONE);
            holder.arrowContainer.setRotation(180);
        } else {
            holder.messageView.setVisibility(View.VISIBLE);
            holder.arrowContainer.setRotation(0);
        }
    }

    @SuppressLint("CheckResult")
    private void bindItem(AccountViewHolder accountHolder, int position) {
        accountHolder.container.postInvalidate();
        int offsetPosition = position;
        // Converts the adapter position to a list index: positions after the divider row move back
        // by one. For example, with dividerPosition 3, adapter position 4 reads accounts index 3.
        if (dividerPosition != -1) {
            offsetPosition = position < dividerPosition ? position : position - 1;
        }
        CategoryItem item = accounts.get(offsetPosition);
        // The memo shows the symbol here. The credit, house loan and isAntCashNowAccount branches
        // below overwrite it with summary text and show the symbol in creditMemoView instead.
        if (TextUtils.isEmpty(item.getSymbol())) {
            accountHolder.memoView.setVisibility(View.GONE);
        } else {
            accountHolder.memoView.setVisibility(View.VISIBLE);
            accountHolder.memoView.setText(item.getSymbol());
        }
        accountHolder.nameView.setText(item.getCode());
        // When balances are hidden, a fixed mask replaces the formatted amount.
        if (balanceVisible)
            accountHolder.balanceView.setText(AppUtils.formatMoneyGrouped(item.getAmount()));
        else
            accountHolder.balanceView.setText("******");
        // The gradient runs from topicTag to subtopicTag, each falling back to tip when null. If
        // either string is missing or malformed, Color.parseColor throws and the fixed fallback
        // colour pair is used instead.
        try {
            String topicTag = item.getTopicTag() == null ? item.getTip() : item.getTopicTag();
            String subtopicTag = item.getSubtopicTag() == null ? item.getTip() : item.getSubtopicTag();
            int sColor = Color.parseColor(topicTag);
            int eColor = Color.parseColor(subtopicTag);
            accountHolder.itemView.setBackgroundDrawable(new GradientBackgroundDrawable(context, sColor, eColor));
        } catch (Exception e) {
            accountHolder.itemView.setBackgroundDrawable(new GradientBackgroundDrawable(context, 0xFFFC6EAC, 0xFFFB94BE));
        }

        String parentName = item.getParentName();
        // For the listed parent names the icon is a white bank image named after the parent. Other
        // parent names use the tag, and an empty parent name uses the label.
        if (StringUtils.isNotEmpty(parentName)) {
            if (parentName.equals("1014") || parentName.equals("1038")
                    || parentName.equals("1044")
                    || parentName.equals("1046")
                    || parentName.equals("1053")) {
                accountHolder.iconView.setImageName("bank_white_" + item.getParentName());
            } else
                accountHolder.iconView.setImageName(item.getTag());
        } else {
            accountHolder.iconView.setImageName(item.getLabel());
        }
        //填充账单日时间
        if (FundAccount.isCreditTypeAccount(item.getKindCode())) {
            // For credit accounts the symbol moves to creditMemoView, and that view and its
            // separator are hidden when the symbol is empty.
            accountHolder.creditMemoView.setText(item.getSymbol());
            accountHolder.creditMemoView
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            accountHolder.memoDivider
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            AccountStat stat = summaries.get(item.getName());
            // Without a summary, the limit reads zero and no date is shown. With one, the sooner
            // day is counted down, and the bill day wins only when strictly sooner. A bill in 3
            // days with repayment in 20 shows the bill day; a bill in 25 with repayment in 5, or a
            // tie, shows the repayment day. A count of 0 uses the "today" wording.
            if (stat == null) {
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s", "0"));
                accountHolder.dateView.setVisibility(View.GONE);
            } else if (stat.getDaysToBillDay() < stat.getDaysToRepayDay()) {
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.dateView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s",
                        AppUtils.formatMoneyGrouped(stat.getCreditExtra().getQuota())));
                if (stat.getDaysToBillDay() == 0) {
                    accountHolder.dateView.setText("今天是账单日");
                } else {
                    accountHolder.dateView.setText(String
                            .format(Locale.getDefault(), "距账单日%d天", stat.getDaysToBillDay()));
                }
            } else {
                accountHolder.dateView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s",
                        AppUtils.formatMoneyGrouped(stat.getCreditExtra().getQuota())));
                if (stat.getDaysToRepayDay() == 0) {
                    accountHolder.dateView.setText("今天是还款日");
                } else {
                    accountHolder.dateView.setText(String
                            .format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                }
            }
        } else if (FundAccount.isHouseLoanAccount(item.getKindCode())) {
            accountHolder.creditMemoView.setText(item.getSymbol());
            accountHolder.creditMemoView
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            accountHolder.memoDivider
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            AccountStat stat = summaries.get(item.getName());
            // Without a summary, the repaid amount reads zero and the date is hidden. With one,
            // isSettle 0 shows the repaid money and any other value shows the settled text,
            // followed by the repayment countdown.
            if (stat == null) {
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "已还金额%s", "0"));
                accountHolder.dateView.setVisibility(View.GONE);
            } else {
                accountHolder.dateView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setVisibility(View.VISIBLE);
                if (stat.getHouseLoan().getIsSettle() == 0) {
                    accountHolder.memoView.setText(String.format(Locale.getDefault(), "已还金额%s",
                            AppUtils.formatMoneyGrouped(stat.getRepaidMoney())));
                } else {
                    accountHolder.memoView.setText("已结清");
                }
                if (stat.getDaysToRepayDay() == 0) {
                    accountHolder.dateView.setText("今天是还款日");
                } else {
                    accountHolder.dateView.setText(String
                            .format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                }
            }
        } else if (FundAccount.isAntCashNowAccount(item.getKindCode())) {
            accountHolder.creditMemoView.setText(item.getSymbol());
            accountHolder.creditMemoView
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            accountHolder.memoDivider
                    .setVisibility(TextUtils.isEmpty(item.getSymbol()) ? View.GONE : View.VISIBLE);
            AccountStat stat = summaries.get(item.getName());
            // Same pattern as credit, but the quota comes from getAntCashNow and only a repayment
            // countdown is shown.
            if (stat == null) {
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "蚂蚁借呗额度%s", "0"));
                accountHolder.dateView.setVisibility(View.GONE);
            } else {
                accountHolder.memoView.setVisibility(View.VISIBLE);
                accountHolder.dateView.setVisibility(View.VISIBLE);
                accountHolder.memoView.setText(String.format(Locale.getDefault(), "蚂蚁借呗额度%s",
                        AppUtils.formatMoneyGrouped(stat.getAntCashNow().getQuota())));
                if (stat.getDaysToRepayDay() == 0) {
                    accountHolder.dateView.setText("今天是还款日");
                } else {
                    accountHolder.dateView.setText(String
                            .format(Locale.getDefault(), "距还款日%d天", stat.getDaysToRepayDay()));
                }
            }
        } else {
            // Other kinds hide the date, credit memo and separator explicitly, because a recycled
            // holder may still show them from an earlier credit or loan binding.
            accountHolder.dateView.setVisibility(View.GONE);
            accountHolder.creditMemoView.setVisibility(View.GONE);
            accountHolder.memoDivider.setVisibility(View.GONE);
        }
    }


    //交换位置回调
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // fromPosition and toPosition are adapter positions that include the divider row. from and
        // to become list indexes, and newDivider becomes the divider index after the move.
        int from = fromPosition;
        int to = toPosition;
        int newDivider = dividerPosition;
        if (dividerPosition != -1) {
            from = fromPosition < dividerPosition ? fromPosition : fromPosition - 1;
            to = toPosition < dividerPosition ? toPosition : toPosition - 1;
            // There are three cases. When the divider itself is dragged, it moves to toPosition.
            // When an account crosses down over the divider, the divider moves up one. When an
            // account crosses up over it, to keeps the raw position and the divider moves down
            // one.
            if (fromPosition == dividerPosition) {
                newDivider = toPosition;
            } else if (fromPosition < dividerPosition && toPosition >= dividerPosition) {
                newDivider = dividerPosition - 1;
            } else if (fromPosition > dividerPosition && toPosition <= dividerPosition) {
                // For example, with [A,B,C | D,E] expanded and divider 3, dragging D from 4 to 3
                // gives from 3, to 3 and newDivider 4. The list stays the same and only the
                // divider row drops below D.
                to = toPosition;
                newDivider = dividerPosition + 1;
            }
            // A divider change that would alter the row count mid-drag is not allowed.
            if (newDivider != dividerPosition && (collapsed || newDivider == accounts.size())) {
                // While collapsed, the row count depends on the divider, and a divider equal to
                // the list size is not counted as a row. Returning false leaves both the list and
                // dividerPosition unchanged.
                return false;
            }
            if (fromPosition == dividerPosition) {
                // Dragging the divider only changes dividerPosition; no account moves within the
                // list.
                dividerPosition = newDivider;
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        }
        int max = accounts.size() - 1;
        // Indexes are clamped to the list, and a target past the last account rejects the move.
        if (to > max) {
            return false;
        } else {
            from = Math.max(0, Math.min(max, from));
            to = Math.max(0, Math.min(max, to));
            // The two accounts swap sortOrder values before the moved one is reinserted at to;
            // saveOrder later writes plain list positions rather than these values.
            int tempOrder = accounts.get(from).getSortOrder();
            accounts.get(from).setSortOrder(accounts.get(to).getSortOrder());
            accounts.get(to).setSortOrder(tempOrder);
            // Removing and then inserting at to shifts the accounts between the two indexes by
            // one, which matches what notifyItemMoved reports.
            accounts.add(to, accounts.remove(from));
            dividerPosition = newDivider;
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    //滑动删除回调
    @Override
    public void onItemDismiss(int position) {

    }

    private boolean isSpecialCode(String code) {
        return code.equals("10") || code.equals("11");
    }

    /**
     * Writes the whole list order as 1-based values for the current user: the first account gets
     * 1, the next 2, and so on. Each FundAccount carries only the account name, user id and order.
     */
    public void saveOrder() {
        List<FundAccount> accounts = new ArrayList<>(this.accounts.size());
        for (int i = 0; i < this.accounts.size(); i++) {
            CategoryItem item = this.accounts.get(i);
            FundAccount account = new FundAccount(item.getName());
            account.setUserId(JZApp.getCurrentUser().getUserId());
            account.setOrder(i + 1);
            accounts.add(account);
        }
        persistOrder(accounts);
    }

    private void persistOrder(List<FundAccount> accounts) {

        // On success it logs the changed count, posts AccountOrderChangedEvent on the app event
        // bus and calls doDelaySync. A failure is only logged, and the in-memory order stays as it
        // is.
        DataManager.getInstance().getFundAccountService()
                .saveFundAccountsOrder(JZApp.getAppContext(), accounts)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        new Logger().info("saveOrder ok, change count %d", count);
                        JZApp.getEBus().post(new AccountOrderChangedEvent());
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger().d("saveOrder failed: " + throwable);
                    }
                });

    }

    /**
     * Holds the account row views and a reference back to the adapter, so that releasing a row can
     * persist the order.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        //列表项
        ViewGroup container;
        //账户名
        TextView nameView;
        //账户描述
        TextView memoView;
        //账户余额
        TextView balanceView;
        //图标
        JZImageView iconView;
        //信用卡日期
        TextView dateView;


        /**
         * Shows the account symbol for credit, house loan and isAntCashNowAccount rows and is
         * hidden for other kinds.
         */
        TextView creditMemoView;

        /**
         * Separator next to creditMemoView, shown and hidden together with it.
         */
        View memoDivider;

        private FundAccountAdapter adapter;

        public AccountViewHolder(FundAccountAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            container = (ViewGroup) view.findViewById(R.id.container_view);
            nameView = (TextView) view.findViewById(R.id.account_name);
            memoView = (TextView) view.findViewById(R.id.account_memo);
            balanceView = (TextView) view.findViewById(R.id.account_left_money);
            iconView = (JZImageView) view.findViewById(R.id.fund_icon);
            dateView = (TextView) view.findViewById(R.id.credit_date);
            memoDivider = view.findViewById(R.id.credit_memo_div);
            creditMemoView = (TextView) view.findViewById(R.id.credit_memo);

        }

        @Override
        public void onItemSelected() {
            EventTracker.onEvent(JZApp.getAppContext(), "fund_sort", "资金-排序");
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0F);
            itemView.setScaleY(1.0F);
            adapter.saveOrder();
            if (getAdapterPosition() >= 0) {
                try {
                    adapter.notifyItemChanged(getAdapterPosition());
                } catch (Exception e) {
                    //Let it go
                }
            }
        }
    }

    /**
     * Views of the divider row: the arrow container, which bindDividerHolder rotates, and the
     * message, which is shown only while collapsed.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        private View arrowContainer;
        private TextView messageView;

        public DividerViewHolder(View itemView) {
            super(itemView);
            arrowContainer = itemView.findViewById(R.id.arrow_iv_container);
            messageView = (TextView) itemView.findViewById(R.id.message_text);
        }
    }

}
