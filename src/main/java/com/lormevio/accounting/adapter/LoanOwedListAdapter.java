/*
 * Feeds a RecyclerView with loan rows of one kind and can insert a single ad row. The kind is lent
 * out when loanType is 0 and owed otherwise. Callers fill it through updateItems and updateAdData
 * and shrink it through removeLoan. getItemCount, getItemViewType, onBindViewHolder, removeLoan
 * and the click handler all share one mapping: a non-empty adList puts the ad at adapter position
 * 1 and moves every later loan down by one. Each loan row picks one of two layouts, depending on
 * whether the loan has both interest and bad debts, and bindLoanItem fills it from the LoanOwed
 * and its LoanOwedItem totals.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoanOwedItem;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.loanOwed.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.addata.AdData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LoanOwedListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the inflated AdView root itself, so binding only has to hand it the current ad list
     * and place id.
     */
    @SuppressWarnings("WeakerAccess")
    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        AdViewHolder(AdView itemView) {
            super(itemView);
            adView = itemView;
        }
    }

    /**
     * Looks up every row view once at creation. The same holder class serves both loan layouts,
     * and bindLoanItem decides which of these views it writes.
     */
    @SuppressWarnings("WeakerAccess")
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView person;
        TextView memo;
        TextView money;
        TextView date;
        View divider;
        TextView leftDate;
        TextView moneyDesc;
        TextView loanStatus;
        TextView interest;
        TextView interestDesc;
        TextView badDebts;
        TextView badDebtsDesc;
        LinearLayout interestLayout;
        LinearLayout cameraMemoLayout;
        JZImageView endIcon;
        JZImageView icon;
        JZImageView cameraIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.icon);
            person = (TextView) itemView.findViewById(R.id.person);
            memo = (TextView) itemView.findViewById(R.id.memo);
            money = (TextView) itemView.findViewById(R.id.money);
            date = (TextView) itemView.findViewById(R.id.date);
            endIcon = (JZImageView) itemView.findViewById(R.id.end_icon);
            cameraIcon = (JZImageView) itemView.findViewById(R.id.iv_camera);
            divider = itemView.findViewById(R.id.div);
            leftDate = (TextView) itemView.findViewById(R.id.left_date);
            cameraMemoLayout = (LinearLayout) itemView.findViewById(R.id.camera_memo_layout);
            moneyDesc = (TextView) itemView.findViewById(R.id.money_desc);
            loanStatus = (TextView) itemView.findViewById(R.id.loan_status);
            interest = (TextView) itemView.findViewById(R.id.interest);
            interestDesc = (TextView) itemView.findViewById(R.id.interest_desc);
            badDebts = (TextView) itemView.findViewById(R.id.baddebts);
            badDebtsDesc = (TextView) itemView.findViewById(R.id.baddebts_desc);
            interestLayout = (LinearLayout) itemView.findViewById(R.id.interest_layout);
        }
    }

    /**
     * View types returned by getItemViewType. onCreateViewHolder picks the layout from them and
     * bindLoanItem picks how many extra figures to fill.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_INTEREST_AND_BADDEBTS = 2;//同时有利息和坏账

    /**
     * Loan rows only, in display order, without the ad. Adapter positions past 0 map onto this
     * list by subtracting one while ads are present.
     */
    private List<LoanOwedItem> loanItems = new ArrayList<>();
    private Context context;
    /**
     * 0 selects the lent-out labels, signs and icon; any other value selects the owed ones.
     */
    private int loanType;
    /**
     * Whether this list is non-null and non-empty decides if the ad row exists at all.
     */
    private List<AdData> adList;
    private String adPlaceId;

    public LoanOwedListAdapter(Context context, int type) {
        this.context = context;
        this.loanType = type;
    }

    /**
     * A null list leaves the rows untouched and sends no refresh. isLoadMore false replaces all
     * rows and true appends the page after the existing ones.
     */
    public void updateItems(List<LoanOwedItem> loans, boolean isLoadMore) {
        if (loans != null) {
            if (!isLoadMore) {
                loanItems.clear();
                loanItems.addAll(loans);
            } else {
                loanItems.addAll(loans);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan by loan id using TextUtils.equals, stopping at the first match.
     */
    public boolean containsLoan(String owedId) {
        boolean contains = false;
        for (LoanOwedItem item : loanItems) {
            if (TextUtils.equals(item.getLoanOwed().getLoanId(), owedId)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Removes only the first row with this loan id and returns false when none matches.
     */
    public boolean removeLoan(String owedId) {
        boolean result = false;
        // When the last loan goes, getItemCount falls to 0 and the ad row disappears with it, for
        // example from 2 rows to 0. One removal notice would not describe that, so the whole list
        // is refreshed.
        if (loanItems.size() == 1 && TextUtils.equals(loanItems.get(0).getLoanOwed().getLoanId(), owedId)) {
            loanItems.clear();
            notifyDataSetChanged();
            result = true;
        } else {
            int position = 0;
            Iterator<LoanOwedItem> iterator = loanItems.iterator();
            while (iterator.hasNext()) {
                LoanOwedItem item = iterator.next();
                if (TextUtils.equals(item.getLoanOwed().getLoanId(), owedId)) {
                    iterator.remove();
                    // position counts loans, not adapter rows. With ads, any loan past index 0
                    // sits one row lower, so removing loan index 2 notifies adapter position 3,
                    // while index 0 stays 0.
                    notifyItemRemoved(position > 0 && adList != null && adList.size() > 0 ? position + 1 : position);
                    result = true;
                    break;
                }
                position++;
            }
        }
        return result;
    }

    /**
     * Adding or dropping ads shifts every row after the first, so the whole list is rebound.
     */
    public void updateAdData(List<AdData> data, String placeId) {
        this.adList = data;
        this.adPlaceId = placeId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_AD) {
            // The ad layout's root view must be an AdView for this cast to hold.
            AdView adView = (AdView) LayoutInflater.from(context).inflate(R.layout.ad_list_item, parent, false);
            holder = new AdViewHolder(adView);
        } else {
            // TYPE_NORMAL uses the layout with one extra-figure slot; TYPE_INTEREST_AND_BADDEBTS
            // uses the layout showing both interest and bad debts.
            int layoutId = viewType == TYPE_NORMAL ? R.layout.loan_owed_data_item1 : R.layout.loan_owed_data_item2;
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            final ItemViewHolder itemHolder = new ItemViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after rows move. A negative value means the holder currently
                    // has no position, and the click is ignored.
                    int pos = itemHolder.getAdapterPosition();
                    if (pos >= 0) {
                        // Same ad mapping as onBindViewHolder: the ad row itself never gets this
                        // listener, so any row past 0 is shifted back by one.
                        if (pos > 0 && adList != null && adList.size() > 0) {
                            pos -= 1;
                        }
                        LoanOwed owed = loanItems.get(pos).getLoanOwed();
                        Intent intent;
                        String fundId = owed.getThisFund().getFundId();
                        // getIsEnd 0 opens the detail screen for an open loan; any other value
                        // opens the settled detail screen.
                        if (owed.getIsEnd() == 0) {
                            intent = LoanOwedDetailActivity.newIntent(context, owed.getLoanId(), owed.getType());
                            context.startActivity(intent);
                            // Which tracking event is logged depends only on whether the fund id's
                            // last character is '5'.
                            if (fundId.charAt(fundId.length() - 1) == '5') {
                                EventTracker.onEvent(JZApp.getAppContext(), "loan_detail", "借出款详情");
                            } else {
                                EventTracker.onEvent(JZApp.getAppContext(), "owed_detail", "欠款详情");
                            }
                        } else {
                            intent = LoanOwedEndDetailActivity.getStartIntent(context, owed.getLoanId(), owed.getType());
                            context.startActivity(intent);
                            if (fundId.charAt(fundId.length() - 1) == '5') {
                                EventTracker.onEvent(JZApp.getAppContext(), "loan_end_detail", "借出款结清详情");
                            } else {
                                EventTracker.onEvent(JZApp.getAppContext(), "owed_end_detail", "欠款结清详情");
                            }
                        }
                    }
                }
            });
            holder = itemHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //当前是否存在ad数据项
        boolean hasAdItem = adList != null && adList.size() > 0;
        //有ad项时，第二项为广告
        if (getItemViewType(position) == TYPE_AD) {
            ((AdViewHolder) holder).adView.updateData(adList, adPlaceId);
        } else {
            // With ads, adapter positions 2, 3, … hold loans 1, 2, …; position 0 is always loan 0.
            if (hasAdItem && position > 0) {
                position -= 1;
            }
            bindLoanItem((ItemViewHolder) holder, position);
        }
    }

    private void bindLoanItem(ItemViewHolder holder, int position) {
        LoanOwedItem item = loanItems.get(position);
        LoanOwed owed = item.getLoanOwed();
        int cameraCount = item.getImageCount();
        // The divider is reset to hidden first and shown again only when the row has both a memo
        // and images.
        holder.divider.setVisibility(View.GONE);
        holder.cameraIcon.setVisibility(cameraCount > 0 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(owed.getMemo())) {
            holder.memo.setVisibility(View.GONE);
        } else {
            if (cameraCount > 0) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.memo.setVisibility(View.VISIBLE);
            holder.memo.setText(owed.getMemo());
        }
        final String date;
        final String personLabel;
        final String moneyVal;
        final String moneyDescVal;
        final String leftDateVal;
        // isEnd treats only 1 as settled here. The click handler and endIcon instead test for 0,
        // so other values count as settled there.
        final boolean isEnd = owed.getIsEnd() == 1;
        if (loanType == 0) {//借出款
            personLabel = "被" + owed.getLenderOrBorrower() + "借";
            if (!isEnd) {
                moneyVal = AppUtils.formatMoneySignedGrouped(owed.getLoanOwedMoney(), true, false);
            } else {
                // A settled loan shows principal plus interest minus bad debts, unsigned. For
                // example, 1000 + 50 − 200 gives 850.
                double money = owed.getLoanOwedMoney() + item.getInterest() - item.getBadDebts();
                moneyVal = AppUtils.formatMoneyGrouped(money);
            }
            date = "借出日期：" + DateUtils.formatDate(owed.getLoanOwedDate());
            moneyDescVal = isEnd ? "收款总额" : "剩余借出款";
        } else {//欠款
            personLabel = "欠" + owed.getLenderOrBorrower() + "钱款";
            if (!isEnd) {
                // Owed money is negated before formatting so an open debt reads as a negative
                // amount.
                moneyVal = AppUtils.formatMoneySignedGrouped(-owed.getLoanOwedMoney(), true, false);
            } else {
                double money = owed.getLoanOwedMoney() + item.getInterest() - item.getBadDebts();
                moneyVal = AppUtils.formatMoneyGrouped(money);
            }
            date = "欠款日期：" + DateUtils.formatDate(owed.getLoanOwedDate());
            moneyDescVal = isEnd ? "还款总额" : "剩余欠款";
        }
        if (isEnd) {
            leftDateVal = "结清日期：" + DateUtils.formatDate(owed.getEndDate());
            holder.leftDate.setVisibility(View.VISIBLE);
            holder.loanStatus.setVisibility(View.GONE);
        } else if (owed.getRecoverOrRePayDate() != null) {
            // Counted against today's midnight: 0 means due today, a positive value is days left,
            // and a negative value means overdue.
            int leftDays = daysUntil(owed.getRecoverOrRePayDate());
            if (leftDays >= 0) {
                if (leftDays == 0)
                    leftDateVal = "今天到期";
                else
                    leftDateVal = String.format("距到期日%s天", Math.abs(leftDays));
                holder.leftDate.setVisibility(View.VISIBLE);
                holder.loanStatus.setVisibility(View.GONE);
            } else {
                holder.leftDate.setVisibility(View.GONE);
                holder.loanStatus.setVisibility(View.VISIBLE);
                leftDateVal = null;
            }
        } else {
            holder.leftDate.setVisibility(View.GONE);
            holder.loanStatus.setVisibility(View.GONE);
            leftDateVal = null;
        }
        // Long person labels shrink only when a memo shares the row, and long amounts shrink
        // regardless of the memo.
        if (personLabel.length() > 10 && !TextUtils.isEmpty(owed.getMemo())) {
            holder.person.setTextSize(14);
        }
        if (moneyVal.length() > 10) {
            holder.money.setTextSize(16);
        }
        holder.person.setText(personLabel);
        holder.money.setText(moneyVal);
        holder.date.setText(date);
        holder.leftDate.setText(leftDateVal);
        holder.moneyDesc.setText(moneyDescVal);
        if (loanType == 0) {
            holder.icon.setImageResource(R.drawable.ft_jiechukuan);
        } else {
            holder.icon.setImageResource(R.drawable.ft_qiankuan);
        }
        holder.endIcon.setVisibility(owed.getIsEnd() == 0 ? View.GONE : View.VISIBLE);
        // The memo/camera strip is hidden only when there is neither a memo nor any image.
        if (TextUtils.isEmpty(owed.getMemo()) && cameraCount == 0) {
            holder.cameraMemoLayout.setVisibility(View.GONE);
        } else {
            holder.cameraMemoLayout.setVisibility(View.VISIBLE);
        }
        String interestVal;
        String interestDescVal;
        String badDebtsVal;
        String badDebtsDescVal;

        // The normal layout has one extra slot. It shows interest when interest is above zero, and
        // otherwise bad debts when those are above zero.
        if (holder.getItemViewType() == TYPE_NORMAL) {
            boolean hasExtraFigure = item.getInterest() > 0 || item.getBadDebts() > 0;
            holder.interestLayout.setVisibility(hasExtraFigure ? View.VISIBLE : View.GONE);
            if (hasExtraFigure) {
                if (item.getInterest() > 0) {
                    // Lent loans show interest positive and bad debts negative; owed loans reverse
                    // both signs. For example, lent interest 20 and bad debts 5 are formatted from
                    // 20 and −5.
                    double interest = loanType == 0 ? item.getInterest() : -item.getInterest();
                    interestVal = AppUtils.formatMoneySignedGrouped(interest, true, false);
                    interestDescVal = loanType == 0 ? "利息收入" : "利息支出";
                    holder.interest.setText(interestVal);
                    holder.interestDesc.setText(interestDescVal);
                } else {
                    double baddebts = loanType == 1 ? item.getBadDebts() : -item.getBadDebts();
                    badDebtsVal = AppUtils.formatMoneySignedGrouped(baddebts, true, false);
                    badDebtsDescVal = loanType == 0 ? "坏账损失" : "欠款减免";
                    holder.interest.setText(badDebtsVal);
                    holder.interestDesc.setText(badDebtsDescVal);
                }
            }
        } else if (holder.getItemViewType() == TYPE_INTEREST_AND_BADDEBTS) {
            // Same sign rules as the single-slot branch, but both figures are written because this
            // layout has two slots.
            double interest = loanType == 0 ? item.getInterest() : -item.getInterest();
            double baddebts = loanType == 1 ? item.getBadDebts() : -item.getBadDebts();
            interestVal = AppUtils.formatMoneySignedGrouped(interest, true, false);
            interestDescVal = loanType == 0 ? "利息收入" : "利息支出";
            badDebtsVal = AppUtils.formatMoneySignedGrouped(baddebts, true, false);
            badDebtsDescVal = loanType == 0 ? "坏账损失" : "欠款减免";
            holder.interest.setText(interestVal);
            holder.interestDesc.setText(interestDescVal);
            holder.badDebts.setText(badDebtsVal);
            holder.badDebtsDesc.setText(badDebtsDescVal);
        }
    }

    /**
     * Counts days from today's midnight, so the time of day does not affect the result; a date
     * already past counts negative (DateUtils.daysBetween counts days either way).
     */
    private int daysUntil(Date date) {
        // Clearing the time fields makes today midnight, so a due date later today still counts as
        // day 0 rather than depending on the hour.
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        Date today = calendar.getTime();
        // daysBetween only supplies the size of the gap, and before(today) supplies the sign. For
        // example, a due date three days ago gives −3.
        return date.before(today) ? -DateUtils.daysBetween(today, date) : DateUtils.daysBetween(today, date);
    }

    @Override
    public int getItemCount() {
        // With no loans there are no rows at all, so an ad is never shown on its own.
        if (loanItems.size() == 0) {
            return 0;
        }
        boolean hasAdItem = adList != null && adList.size() > 0;
        // For example, 3 loans plus ads give 4 rows: loan 0, the ad, loan 1 and loan 2.
        return loanItems.size() + (hasAdItem ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        boolean hasAdItem = adList != null && adList.size() > 0;
        //有ad项时，第二项为广告
        if (position == 1 && hasAdItem) {
            return TYPE_AD;
        } else {
            // Positions past the ad look up the previous list index, for example position 3 with
            // ads reads loans index 2.
            LoanOwedItem item = loanItems.get(hasAdItem && position > 0 ? position - 1 : position);
            // The two-figure layout is chosen only when both interest and bad debts are nonzero;
            // any other loan uses the normal layout.
            return item.getInterest() != 0 && item.getBadDebts() != 0 ? TYPE_INTEREST_AND_BADDEBTS : TYPE_NORMAL;
        }
    }

}
