/*
 * Feeds an expandable list with one group per month of a fund account and, under each loaded
 * month, a date row per day followed by that day's charge rows. Callers first pass month totals to
 * replaceMonths, then load each month's charges and day totals through putDayCharges; until then a
 * month shows a single loading row. getChild and getChildType rebuild the flat child positions the
 * same way: they walk the month's charges in order and insert a date row each time the timestamp
 * changes, so charges must arrive grouped by date. creditMode picks one of two group layouts, and
 * each charge row takes its title, icon, memo and click target from its show type, with help from
 * handlers in the ChargeHandlerRegistry.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.AccountLabelHelper;
import com.lormevio.accounting.charge.ChargeHandlerRegistry;
import com.lormevio.accounting.charge.CreditRepaymentHandler;
import com.lormevio.accounting.charge.ExpenseItemHandler;
import com.lormevio.accounting.charge.ExpenseProjectHandler;
import com.lormevio.accounting.charge.FixedFinanceHandler;
import com.lormevio.accounting.charge.LoanChargeHandler;
import com.lormevio.accounting.charge.LoanHelper;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.event.AmountEditEvent;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.antLoan.AddAntLoanActivity;
import com.lormevio.accounting.jz.antLoan.AntLoanEarlyPayActivity;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseSettleActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductRedeemActivity;
import com.lormevio.accounting.jz.fundAccount.CreditRefundActivity;
import com.lormevio.accounting.jz.fundAccount.InstallmentDetailActivity;
import com.lormevio.accounting.jz.loanOwed.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.loanOwed.LOChangeChargeActivity;
import com.lormevio.accounting.jz.loanOwed.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.jz.shareBook.ShareBookMatchChargeListActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingProgress;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ids depend on position only, and every child bind repeats the position mapping by walking the
 * month's charges from the start, so the cost grows with the number of charges in a month.
 */
public class FundAccountDetailAdapter extends BaseExpandableListAdapter {

    /**
     * Child view types. getChildTypeCount reports four, so the list keeps a separate recycle pool
     * for each type and hands back a convertView inflated from the layout that matches it.
     */
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_RECORD = 2;
    /**
     * Marks the final charge of a day. Only this type shows the divider under the row.
     */
    private static final int TYPE_RECORD_LAST = 3;

    /**
     * Group data in display order. A group position indexes straight into this list.
     */
    private List<MonthTotalData> monthList;
    /**
     * Day totals from every loaded month merged into one map. Keys are DateUtils.formatDate of a
     * charge's date, so a date row finds its total through the first charge of the day it heads.
     */
    private Map<String, DayTotalData> dayTotals;
    /**
     * Charges per month key. The key's presence, not the list's size, marks a month as loaded,
     * which switches its children from the single loading row to date and charge rows.
     */
    private Map<String, List<ChargeItemData>> chargesByMonth;
    private Context context;
    private ChargeHandlerRegistry helpers;
    private PositionFilter expandFilter;
    /**
     * Read by the credit group view's bill period, closed-bill check and edit click, and by
     * several record clicks. It must be set before those run.
     */
    private FundAccount fund;
    /**
     * Dereferenced only when the fund's parent id is "3". Its getBillDateInBill value decides
     * whether the bill day closes the current period (1) or falls in the next.
     */
    private CreditExtra creditExtra;
    /**
     * While true, getGroupCount reports zero groups but the loaded data is kept.
     */
    private boolean groupsHidden;
    /**
     * Gap between consecutive group ids. A group's child ids sit inside the gap that follows its
     * own id.
     */
    private final int groupIdStride;
    /**
     * 3dp in pixels, used as inner padding for plain charge icons and for balance rows other than
     * billId 27 and 28.
     */
    private int iconPadding;
    /**
     * Once showRemarks sets this, a charge's remark takes the leading slot of the memo line, ahead
     * of the billId 29 label. Nothing in this class clears it.
     */
    private boolean showRemarks;
    /**
     * Selects the credit group layout, group view type 1 and a year label without the suffix
     * character.
     */
    private boolean creditMode;

    /**
     * Both arguments are checked only after the fields are assigned. Either one being null throws
     * NullPointerException.
     */
    public FundAccountDetailAdapter(Context context,PositionFilter expandFilter) {
        monthList = new ArrayList<>();
        dayTotals = new HashMap<>();
        chargesByMonth = new HashMap<>();
        groupsHidden = false;
        groupIdStride = 10_000_000;
        showRemarks = false;
        this.context = context;
        this.expandFilter = expandFilter;
        iconPadding = AppUtils.dpToPx(context, 3.0F);


        if (context == null || this.expandFilter == null) {
            throw new NullPointerException("param null !");
        }

    }

    public void setFund(FundAccount fund) {
        this.fund = fund;
    }

    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public void setHelpers(ChargeHandlerRegistry helpers) {
        this.helpers = helpers;
    }

    /**
     * Notifies only on a real change, so repeated calls with the same value cause no extra
     * relayout.
     */
    public void setGroupsHidden(boolean hidden) {
        if (groupsHidden != hidden) {
            groupsHidden = hidden;
            notifyDataSetChanged();
        }
    }

    public int getMonthCount() {
        return monthList.size();
    }

    /**
     * One-way switch. The list rebinds at once so remarks appear in visible rows.
     */
    public void showRemarks() {
        showRemarks = true;
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless credit mode is on. Otherwise it drops all loaded data so the caller can
     * refill the list for the normal layout.
     */
    public void switchToNormal() {
        if (creditMode) {
            creditMode = false;
            clearData();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the month key of the group.
     *
     * @param groupPosition group index
     * @return month key
     */
    public String getMonthKey(int groupPosition) {
        // Month key as stored in MonthTotalData. The same string keys chargesByMonth and is parsed
        // by DateUtils.parseDate in the label helpers.
        return monthList.get(groupPosition).getMonth();
    }

    /**
     * Unlike switchToNormal, this clears and notifies even when credit mode is already on.
     */
    public void switchToCredit() {
        creditMode = true;
        clearData();
        notifyDataSetChanged();
    }

    /**
     * Does not notify. replaceMonths and the mode switches call notifyDataSetChanged themselves
     * after clearing.
     */
    public void clearData() {
        monthList.clear();
        dayTotals.clear();
        chargesByMonth.clear();
    }

    /**
     * Also drops every month's loaded charges, so each group falls back to its loading row until
     * putDayCharges runs for it again. A null list leaves the adapter with no groups.
     */
    public void replaceMonths(List<MonthTotalData> monthTotals) {
        clearData();
        if (monthTotals != null) {
            monthList.addAll(monthTotals);
        }
        notifyDataSetChanged();
    }

    /**
     * Day totals are merged into the shared map rather than replaced. A null charge list leaves
     * the month unloaded. An empty, non-null list still marks it loaded, and its child count then
     * comes from the month totals, not from the list.
     */
    public void putDayCharges(String month, List<ChargeItemData> monthCharges, Map<String, DayTotalData> monthDayTotals) {
        if (monthDayTotals != null) {
            dayTotals.putAll(monthDayTotals);
        }
        if (monthCharges != null) {
            chargesByMonth.put(month, monthCharges);
        }
        notifyDataSetChanged();
    }

    /**
     * Takes a group position, not a calendar month.
     */
    public MonthTotalData getMonthTotal(int month) {
        return monthList.get(month);
    }

    /**
     * Null until putDayCharges has stored a list for that key.
     */
    public List<ChargeItemData> getChargesForMonth(String month) {
        return chargesByMonth.get(month);
    }

    @Override
    public int getGroupCount() {
        // Hiding reports no groups without touching the data, so showing again needs no reload.
        return groupsHidden ? 0 : monthList.size();
    }

    @Override
    public int getGroupTypeCount() {
        // Two group layouts. This keeps normal and credit group views in separate recycle pools,
        // so neither builder gets a view inflated from the other layout.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // All groups share one type at a time. Switching creditMode flips every group together.
        return creditMode ? 1 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A loaded month shows one date row per day plus one row per charge, so dayCount and
        // recordCount must agree with the charge list. For example, 2 days with 3 charges give 5
        // children. An unloaded month shows one loading row.
        MonthTotalData monthTotal = monthList.get(groupPosition);
        if (chargesByMonth.containsKey(monthTotal.getMonth())) {
            return monthTotal.dayCount + monthTotal.recordCount;
        }else {
            return 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return monthList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Null for an unloaded month, for a loaded month with no charges, and for a position past
        // the last row.
        MonthTotalData monthTotal = monthList.get(groupPosition);
        String key = monthTotal.getMonth();
        if (chargesByMonth.containsKey(key)) {
            List<ChargeItemData> charges = chargesByMonth.get(key);
            if (charges == null || charges.size() == 0) {
                return null;
            }

            // Position 0 is the first day's date row, so its total is looked up through the first
            // charge's date. The result is null if no total was stored for that day.
            if (childPosition == 0) {
                Date time = charges.get(0).getDate();
                return dayTotals.get(DateUtils.formatDate(time));
            }
            // pos is the row the current charge lands on. With charges dated D1, D1, D2 the rows
            // are: 0 date D1, 1 charge 0, 2 charge 1, 3 date D2, 4 charge 2. At the third charge,
            // position is 3 and pos becomes 4. Dates are compared to the millisecond, so one day's
            // charges need identical timestamps to share a date row.
            long lastTime = -1L;
            int count = monthTotal.recordCount + monthTotal.dayCount;
            int chargePosition = 0;
            int position = 0;
            // every new day takes one extra position for its date row
            while (position < count) {
                ChargeItemData data = charges.get(chargePosition);
                int pos;
                if (lastTime != data.getDate().getTime()) {
                    pos = position + 1;
                    if (position == childPosition) {
                        return dayTotals.get(DateUtils.formatDate(data.getDate()));
                    }
                } else {
                    pos = position;
                }

                // Reached when the child is the charge itself. If the child was the date row, the
                // branch above has already returned.
                if (pos == childPosition) {
                    return chargesByMonth.get(key).get(chargePosition);
                }

                lastTime = data.getDate().getTime();
                // Moves past this charge's row to the next free position.
                position = pos + 1;
                chargePosition++;
            }
            return null;
        }
        return null;
    }

    @Override
    public int getChildTypeCount() {
        return 4;
    }

    /**
     * Repeats getChild's walk to classify the row. The two walks must stay in step, or a view of
     * one type would be bound to data of another.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        final int type;
        MonthTotalData monthTotal = monthList.get(groupPosition);
        String key = monthTotal.getMonth();
        if (chargesByMonth.containsKey(key)) {
            // Position 0 of a loaded month is the first date row, so it is returned without
            // walking.
            if (childPosition == 0) {
                type = TYPE_DATE;
            }else {
                List<ChargeItemData> charges = chargesByMonth.get(key);
                long lastTime = -1L;
                int count = monthTotal.recordCount + monthTotal.dayCount;
                int chargePosition = 0;
                int position = 0;
                while (position < count) {
                    ChargeItemData data = charges.get(chargePosition);
                    int pos;
                    if (lastTime != data.getDate().getTime()) {
                        pos = position + 1;
                        if (position == childPosition) {
                            return TYPE_DATE;
                        }
                        // Updated before the charge's own check, so the look-ahead below compares
                        // the next charge against this charge's timestamp.
                        lastTime = data.getDate().getTime();
                    } else {
                        pos = position;
                    }

                    if (pos == childPosition) {
                        // A charge followed by one with the same timestamp is a middle row. The
                        // day's final charge, and the month's last charge, become
                        // TYPE_RECORD_LAST. For D1, D1, D2, row 1 is TYPE_RECORD and rows 2 and 4
                        // are TYPE_RECORD_LAST.
                        if (chargePosition + 1 < charges.size() && lastTime == charges.get(chargePosition + 1).getDate().getTime()) {
                            return TYPE_RECORD;
                        }else {
                            return TYPE_RECORD_LAST;
                        }
                    }

                    position = pos + 1;
                    chargePosition++;
                }
                // Reached when the walk reaches dayCount + recordCount rows without meeting
                // childPosition.
                throw new IllegalStateException("child type none->groupPosition=" + groupPosition + "; childPosition=" + childPosition);
            }
        }else {
            type = TYPE_EMPTY;
        }
        return type;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group 2 gets 20,000,000 and its children start at 20,000,001. A group's child ids stay
        // clear of the next group's id while it has fewer than 9,999,999 children.
        return groupIdStride * groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupIdStride * groupPosition + childPosition + 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions alone, so they are reported as not stable across data
        // changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (creditMode) {
            return buildCreditGroupView(groupPosition, isExpanded, convertView, parent);
        }
        return buildNormalGroupView(groupPosition, isExpanded, convertView, parent);
    }

    private View buildNormalGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        // Reuses the recycled view. The group type count keeps it from the credit layout.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_normal_acc_detail_group, parent, false);
        }else {
            view = convertView;
        }

        final MonthTotalData month = monthList.get(groupPosition);

        TextView monthText = (TextView) ViewFinder.find(view, R.id.month);
        TextView yearText = (TextView) ViewFinder.find(view, R.id.year);
        TextView totalMoney = (TextView) ViewFinder.find(view, R.id.total_money);
        TextView totalIn = (TextView) ViewFinder.find(view, R.id.total_in);
        TextView totalOut = (TextView) ViewFinder.find(view, R.id.total_out);
        JZImageView toggleImg = (JZImageView) ViewFinder.find(view, R.id.toggle);

        monthText.setText(formatMonthLabel(month.getMonth()));
        yearText.setText(formatYearLabel(month.getMonth()));

        // Net flow for the month. For example, 1,200 in and 1,500 out gives -300. The same value
        // is sent as the editable balance on click.
        final double money = month.inMoney - month.outMoney;
        String moneyStr = AppUtils.formatMoneySignedGrouped(money, true, false);
        totalMoney.setText(moneyStr);
        // Strings over 10 characters drop to the smaller text size so they fit the header.
        totalMoney.setTextSize(moneyStr.length() > 10 ? 18 : 20);
        totalIn.setText("流入： ".concat(AppUtils.formatMoneyGrouped(month.inMoney)));
        totalOut.setText("流出： ".concat(AppUtils.formatMoneyGrouped(month.outMoney)));
        toggleImg.setImageResource(isExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);

       // Set on every bind so a recycled header captures this group's month and money, not the
       // previous group's.
       ViewFinder.find(view, R.id.edit_money_layout).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Months after the current one are refused with a toast. See isFutureMonth.
               if (isFutureMonth(month.getMonth())){
                   ToastUtil.makeText(context, "未来账单余额不可编辑哦", Toast.LENGTH_SHORT).show();
               }else {
                   // This lands on the last day of the group's month: set day 1, add a
                   // month, step back a day. Starting in February 2024 gives 1 March, then 29
                   // February. The date comes from the group's month key.
                   Calendar calendar = DateUtils.getCalendar();
                   calendar.setTime(DateUtils.parseDate(month.getMonth()));
                   calendar.set(Calendar.DAY_OF_MONTH,1);
                   calendar.add(Calendar.MONTH,1);
                   calendar.add(Calendar.DAY_OF_MONTH, -1);
                   Date date =  calendar.getTime();
                   AmountEditEvent event = new AmountEditEvent(formatMonthLabel(month.getMonth()), money, date);
                   // Posted on the app's event bus. The screen that handles AmountEditEvent
                   // carries out the edit with the month label, net amount and month-end date.
                   JZApp.getEBus().post(event);
               }
           }
       });

        return view;
    }

    private View buildCreditGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_credit_acc_detail_group, parent, false);
        } else {
            view = convertView;
        }

        // The credit header covers one bill: bill period, headline amount, repayment state and a
        // detail line whose texts depend on repayments and installments.
        final MonthTotalData month = monthList.get(groupPosition);

        TextView monthText = (TextView) ViewFinder.find(view, R.id.month);
        TextView yearText = (TextView) ViewFinder.find(view, R.id.year);
        TextView tvBillCycle = (TextView) ViewFinder.find(view, R.id.bill_cycle);
        TextView totalMoney = (TextView) ViewFinder.find(view, R.id.total_money);
        TextView totalRepayMoney = (TextView) ViewFinder.find(view, R.id.total_repay_money);
        TextView leftRepayMoney = (TextView) ViewFinder.find(view, R.id.left_repay_money);
        TextView repayState = (TextView) ViewFinder.find(view, R.id.repay_state);
        JZImageView toggleImg = (JZImageView) ViewFinder.find(view, R.id.toggle);

        monthText.setText(formatMonthLabel(month.getMonth()));
        yearText.setText(formatYearLabel(month.getMonth()));
        tvBillCycle.setText(formatBillPeriod(month.getMonth()));

        //当前的余额
        double moneyLeft = AppUtils.roundDouble(2, month.inMoney + month.repaidMoney - month.outMoney);
        // moneyLeft, rounded to 2 places, is inflow plus repaid minus outflow. hasTransaction
        // needs both some inflow or outflow and a nonzero repaid amount. For example, outflow 500
        // with nothing repaid gives false.
        boolean hasTransaction = !(month.inMoney == 0 && month.outMoney == 0) && month.repaidMoney != 0;
        double left_repay_money;
        // Without installments the headline is inflow minus outflow, because subtracting repaid
        // from moneyLeft cancels it. For example, in 0, out 500, repaid 200 gives moneyLeft -300
        // and headline -500.
        if (month.installmentMoney == 0) {
            repayState.setVisibility(View.VISIBLE);
            //无分期
            left_repay_money = moneyLeft - month.repaidMoney;
            String moneyStr = AppUtils.formatMoneySignedGrouped(left_repay_money, true, false);
            totalMoney.setText(moneyStr);
            totalMoney.setTextSize(moneyStr.length() > 10 ? 18 : 20);
            // With repayment recorded and nothing left owing, the bill reads as settled once
            // closed, or as not yet billed while still open.
            if (hasTransaction && moneyLeft >= 0) {
                if (!isBillClosed(month.getMonth())) {
                    //未出账单
                    ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.GONE);
                    repayState.setText("未出账单");

                    ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    totalRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                    leftRepayMoney.setText("本期账单：暂未出账");
                } else {
                    ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.VISIBLE);
                    ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    //账单已还清
                    repayState.setTextColor(AppUtils.getColorRes(context, R.color.skin_color_text_primary));
                    repayState.setText("账单已还清");

                }

            } else {
                // Still owing, or nothing repaid. The detail line appears only when some amount
                // was repaid, in both the open and the closed case.
                repayState.setTextColor(AppUtils.getColorRes(context, R.color.skin_color_text_second));
                if (!isBillClosed(month.getMonth())) {
                    ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.GONE);
                    //未出账单
                    repayState.setText("未出账单");
                    if (month.repaidMoney == 0) {
                        ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    } else {
                        ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                        totalRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                        leftRepayMoney.setText("本期账单：暂未出账");
                    }
                } else {
                    ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.GONE);
                    ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    // After closing, the detail shows the repaid amount and the absolute moneyLeft
                    // still owed. For example, repaid 200 against out 500 leaves 300.
                    repayState.setText("本期账单");
                    if (month.repaidMoney == 0) {
                        ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    } else {
                        ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                        totalRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                        leftRepayMoney.setText(String.format("剩余应还：%s元", AppUtils.formatMoneyGrouped(Math.abs(moneyLeft))));
                    }

                }
            }
        } else {
            // Installments present. The detail line is made visible here, and the settled icon is
            // turned back on below only when installments cover the balance.
            ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.GONE);
            ViewFinder.find(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
            //有分期
            double hasPayAll = moneyLeft + month.installmentMoney;
            // Counts installments against what is left. With out 1,000, repaid 200 and 500 in
            // installments, moneyLeft is -800 and hasPayAll is -300, so the state reads as split
            // into installments rather than settled.
            if (hasPayAll >= 0) {
                ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.VISIBLE);
                repayState.setVisibility(View.VISIBLE);
                repayState.setTextColor(AppUtils.getColorRes(context, R.color.skin_color_text_primary));
                repayState.setText(hasTransaction ? "账单已还清" : "账单已分期");
            } else {
                ViewFinder.find(view,R.id.iv_huanqing).setVisibility(View.GONE);
                repayState.setVisibility(View.VISIBLE);
                repayState.setTextColor(AppUtils.getColorRes(context, R.color.skin_color_text_primary));
                repayState.setText("账单已分期");
            }
            // The headline excludes repayments but adds installments back. In the example, 0 -
            // 1,000 + 500 gives -500.
            left_repay_money = month.inMoney - month.outMoney + month.installmentMoney;
            String moneyStr = AppUtils.formatMoneySignedGrouped(left_repay_money, true, false);
            totalMoney.setText(moneyStr);
            totalMoney.setTextSize(moneyStr.length() > 10 ? 18 : 20);
            // Each remaining-amount text clamps a positive hasPayAll to 0 before taking the
            // absolute value, so an overpaid bill shows 0 remaining. In the example, repaid 200
            // with hasPayAll -300 shows 200 repaid and 300 remaining.
            if (moneyLeft < 0) {
                //欠款>>有交易记录 并且没有还清金额 ？还款 ：分期
                if (month.repaidMoney != 0 && !(hasPayAll >= 0)) {
                    totalRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                    leftRepayMoney.setText(String.format("剩余应还：%s元", AppUtils.formatMoneyGrouped(Math.abs(hasPayAll > 0 ? 0 : hasPayAll))));
                } else {
                    totalRepayMoney.setText(String.format("分期金额：%s元", AppUtils.formatMoneyGrouped(month.installmentMoney)));
                    if (month.repaidMoney == 0) {
                        leftRepayMoney.setText(String.format("剩余应还：%s元", AppUtils.formatMoneyGrouped(Math.abs(hasPayAll > 0 ? 0 : hasPayAll))));
                    } else {
                        leftRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                    }
                }
            } else {
                //未还金额中 没有交易记录>>> 分期 ：有交易记录则显示(已还)
                if (month.repaidMoney == 0) {
                    totalRepayMoney.setText(String.format("分期金额：%s元", AppUtils.formatMoneyGrouped(month.installmentMoney)));
                } else {
                    totalRepayMoney.setText(String.format("本期已还：%s元", AppUtils.formatMoneyGrouped(month.repaidMoney)));
                }
                leftRepayMoney.setText(String.format("剩余应还：%s元", AppUtils.formatMoneyGrouped(Math.abs(hasPayAll > 0 ? 0 : hasPayAll))));
            }
        }
        toggleImg.setImageResource(isExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);

        // Captured for the click listener. The edit event carries the headline amount, not
        // moneyLeft.
        final double balance = left_repay_money;

        // Replaced on every bind so a recycled header edits its own month.
        ViewFinder.find(view, R.id.edit_money_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFutureMonth(month.getMonth())){
                    ToastUtil.makeText(context, "未来账单余额不可编辑哦", Toast.LENGTH_SHORT).show();
                }else {
                    Date date =  DateUtils.parseDate(month.getMonth());
                    Calendar calendar = Calendar.getInstance();
                    // For a fund whose parent id is "3", the edit date is the parsed month date
                    // when the bill day belongs to this period, and otherwise the day before.
                    // Every other fund uses the day before. This matches formatBillPeriod's end
                    // date.
                    if (fund.getParent().getFundId().equals("3")) {
                        if (creditExtra.getBillDateInBill() == 1) {
                            calendar.setTime(date);
                        } else {
                            calendar.setTime(date);
                            calendar.add(Calendar.DAY_OF_MONTH,-1);
                        }
                    } else {
                        calendar.setTime(date);
                        calendar.add(Calendar.DAY_OF_MONTH,-1);
                    }
                    date = calendar.getTime();
                    AmountEditEvent event = new AmountEditEvent(formatMonthLabel(month.getMonth()), balance, date);
                    JZApp.getEBus().post(event);
                }
            }
        });
        return view;
    }

    /**
     * 判断是否为未来月份账单
     */
    private boolean isFutureMonth(String month) {
        // Compares year and month only. With today in March 2024, any date in April 2024 or in
        // 2025 counts as future, and a later day of March does not.
        Calendar calendar = DateUtils.getCalendar();
        int controlYear = calendar.get(Calendar.YEAR);
        int controlMonth = calendar.get(Calendar.MONTH);
        Date date = DateUtils.parseDate(month);
        calendar.setTime(date);
        int targetYear = calendar.get(Calendar.YEAR);
        int targetMonth = calendar.get(Calendar.MONTH);

        return controlYear < targetYear || (controlYear == targetYear && controlMonth < targetMonth);
    }

    /**
     * A key parsing to a date in March yields "03月"; one in November yields "11月".
     */
    private String formatMonthLabel(String monthKey) {
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(DateUtils.parseDate(monthKey));
        int month = calendar.get(Calendar.MONTH) + 1;
        return month < 10 ? "0" + month + "月" : month + "月";
    }

    /**
     * The year suffix character is dropped in credit mode, where the header lays the year out
     * differently.
     */
    private String formatYearLabel(String monthKey) {
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(DateUtils.parseDate(monthKey));
        return DateUtils.formatDate(calendar.getTime(), creditMode ? "yyyy" : "yyyy年");
    }

    /**
     * Returns "start-end" in MM.dd. If the key parses to 15 March, a parent id "3" fund with the
     * bill day in this period gets 16 Feb to 15 Mar, shown "02.16-03.15". Otherwise the range is
     * 15 Feb to 14 Mar, shown "02.15-03.14". Calendar.add clamps the day, so 31 March minus a
     * month lands on the last day of February.
     */
    private String formatBillPeriod(String monthKey) {
        Date date = DateUtils.parseDate(monthKey);
        //开始 < 截止
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        //账单日
        if (fund.getParent().getFundId().equals("3")) {
            startCalendar.setTime(date);
            if (creditExtra.getBillDateInBill() == 1) {
                //账单日在本期
                //开始是上期账单日+1,结束是本期账单日
                startCalendar.add(Calendar.MONTH, -1);
                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                endCalendar.setTime(date);
            } else {
                //账单日在下期
                startCalendar.add(Calendar.MONTH, -1);
                endCalendar.setTime(date);
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            startCalendar.setTime(date);
            startCalendar.add(Calendar.MONTH, -1);
            endCalendar.setTime(date);
            endCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return String.format("%s-%s", DateUtils.formatDate(startCalendar.getTime(), "MM.dd"), DateUtils.formatDate(endCalendar.getTime(), "MM.dd"));
    }

    /**
     * 是否已出账
     *
     * @return >>是否本期已出账单
     */
    private boolean isBillClosed(String key) {
        Calendar nowDate = Calendar.getInstance();
        DateUtils.resetTime(nowDate);
        Calendar billDate = Calendar.getInstance();
        DateUtils.resetTime(billDate);
        // setTime replaces the whole instant, so the bill date's time of day comes from the parsed
        // key.
        billDate.setTime(DateUtils.parseDate(key));
        //账单日
        if (fund.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                //账单日在下期, 那么账单日 为 下期账单日-1号
                billDate.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            // 其他账户 都是下期账单日-1号为账单日
            billDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        return nowDate.after(billDate);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View view;
        // The type decides which layout a convertView holds, so binding must follow the same type
        // the list used to pick the recycled view. The type is recomputed here by walking the
        // charges.
        int type = getChildType(groupPosition, childPosition);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (type == TYPE_EMPTY) {
            view = convertView == null ? inflater.inflate(R.layout.list_fund_acc_detail_empty, parent, false) : convertView;
            LoadingProgress loadingProgress = (LoadingProgress) ViewFinder.find(view, R.id.loading);
            // The spinner shows for position 0, which is the only child an unloaded month has. Any
            // other position hides it.
            if (childPosition == 0) {
                if (loadingProgress.getVisibility() == View.GONE) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }else {
                loadingProgress.setVisibility(View.GONE);
            }
        }else if (type == TYPE_DATE) {
            view = convertView == null ? inflater.inflate(R.layout.list_fund_acc_detail_date, parent, false) : convertView;
            TextView date = (TextView) ViewFinder.find(view, R.id.date);
            TextView money = (TextView) ViewFinder.find(view, R.id.money);

            // getChild returns null when no total was stored for that day, and the row's texts are
            // then left unset.
            DayTotalData total = (DayTotalData) getChild(groupPosition, childPosition);
            if (total != null) {
                try {
                    Date day = DateUtils.parseDate(total.getDate());
                    Date now = new Date();
                    if (day.getDay() == now.getDay())
                        date.setText("今天");
                    date.setText(DateUtils.formatDate(day, "MM月dd日 E"));

                    money.setText(AppUtils.formatMoneySignedGrouped(total.getMoney(), true, false));
                } catch (Exception e) {
                    date.setText(total.getDate());
                }
            }
        }else {
            view = convertView == null ? inflater.inflate(R.layout.list_fund_acc_detail_record, parent, false) : convertView;
            final ChargeItemData data = (ChargeItemData) getChild(groupPosition, childPosition);
            // A record-type row with no data means the month counts and the charge list disagree.
            // Throwing here stops an empty row from binding.
            if (data == null) {
                throw new NullPointerException("ChargeItemData not found!");
            }

            JZImageView typeImg = (JZImageView) ViewFinder.find(view, R.id.type_icon);
            TextView typeName = (TextView) ViewFinder.find(view, R.id.type_name);
            JZImageView installmentImage = (JZImageView) ViewFinder.find(view, R.id.icon_installment);
            TextView amount = (TextView) ViewFinder.find(view, R.id.money);
            // Recycled rows keep the previous row's state, so each bind first resets the amount,
            // the extra-info and match-account blocks and the memo container before the show-type
            // branch adjusts them.
            amount.setVisibility(View.VISIBLE);
            // inOutType 0 shows the money as positive and any other value negates it. For example,
            // 35.5 with type 1 shows as a signed -35.5.
            amount.setText(AppUtils.formatMoneySignedGrouped(data.getInOutType() == 0 ? data.getMoney() : -data.getMoney(), true, false));

            final View markPicture = ViewFinder.find(view, R.id.mark_picture);
            View markPictureLine = ViewFinder.find(view, R.id.mark_picture_line);
            TextView feesRemark = (TextView) ViewFinder.find(view, R.id.account_memo);
            // Only the last charge of a day shows the divider, using the type computed above.
            ViewFinder.find(view, R.id.account_detail_div).setVisibility(type == TYPE_RECORD_LAST ? View.VISIBLE : View.INVISIBLE);

            final View extraInfoLayout = ViewFinder.find(view, R.id.extra_info_layout);
            extraInfoLayout.setVisibility(View.GONE);
            final TextView extraInfo = (TextView) ViewFinder.find(view, R.id.extra_info);

            View matchMoneyLayout = ViewFinder.find(view, R.id.match_account_layout);
            matchMoneyLayout.setVisibility(View.GONE);
            TextView matchMoneyTypeText = (TextView) ViewFinder.find(view, R.id.match_account_text);
            TextView matchMoneyMemo = (TextView) ViewFinder.find(view, R.id.match_account_memo);
            View memoContainer = ViewFinder.find(view, R.id.memo_container);
            memoContainer.setVisibility(View.VISIBLE);

            String chargeName = data.getTypeName();
            int billType = data.getShowType();
            final String chargeId = data.getChargeId();

            // The show type picks the title and icon source. Handlers are fetched from the
            // registry by number and cast to a fixed class, so setHelpers must have installed a
            // matching handler under each number used before records render.
            if (billType == 0) {
                //普通收入支出流水
                typeName.setText(chargeName);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon())
                        .setImageColor(data.getColor()).setBgColor(data.getColor()));
            } else if (billType == 14) {
                //余额
                String billId = data.getBillId();
                // billId 27 and 28 hide the amount and state the new balance instead, negated for
                // 28. Other balance rows show the amount, positive only for billId 1.
                if ("27".equals(billId) || "28".equals(billId)) {
                    amount.setVisibility(View.GONE);
                    matchMoneyTypeText.setText(String.format("余额变更为%s", AppUtils.formatMoneyGrouped(billId.equals("27") ? data.getMoney() : -data.getMoney())));
                    typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_lo_biangeng"));
                } else {
                    amount.setVisibility(View.VISIBLE);
                    amount.setText(AppUtils.formatMoneyGrouped(billId.equals("1") ? data.getMoney() : -data.getMoney()));
                    matchMoneyTypeText.setText(billId.equals("1") ? "平账收入" : "平账支出");
                    typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon())
                            .setImageColor(data.getColor()).setBgColor(data.getColor()));

                }
                // Balance rows swap the memo container for the match-account line, which carries
                // the memo.
                matchMoneyLayout.setVisibility(View.VISIBLE);
                memoContainer.setVisibility(View.GONE);

                typeName.setText("余额变更");
                matchMoneyMemo.setText(data.getMemo());
            } else if (billType == 1) {

                // billId 29 keeps the type name. Other transfers take their title from the label
                // handler registered under 5.
                String transferType = data.getBillId();

                //普通账户
                if ("29".equals(transferType)) {
                    typeName.setText(chargeName);
                } else {
                    //转账
                    AccountLabelHelper accountLabelHelper = (AccountLabelHelper) helpers.getHandler(5);
                    String transferTitle = accountLabelHelper.getLabel(chargeId);
                    typeName.setText(transferTitle);
                }
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));

            } else if (billType == 7) {
                //信用卡
                CreditRepaymentHandler creditRepaymentHandler = (CreditRepaymentHandler) helpers.getHandler(3);
                String title = creditRepaymentHandler.getTitle(chargeId);
                typeName.setText(title);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));


            } else if (billType == 8) {
                // Uses the memo as the title when there is one. The click handler builds the
                // shared-book screen's name the same way.
                typeName.setText(TextUtils.isEmpty(data.getMemo()) ? data.getTypeName() : data.getMemo());
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));
            } else if (isLoanType(billType)) {
                // Title, extra line, icon and colour all come from the loan helper, keyed by the
                // charge id.
                LoanHelper loanHelper = (LoanHelper) helpers.getHandler(2);
                String typeText = loanHelper.getTitle(chargeId);
                typeName.setText(typeText);
                String memo = loanHelper.getExtraInfo(chargeId);
                extraInfo.setText(memo);
                extraInfoLayout.setVisibility(View.VISIBLE);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(loanHelper.getIcon(chargeId)).setBgColor(loanHelper.getColor(chargeId)));

            } else if (billType == 15 || billType == 16) {
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));
                ExpenseItemHandler expenseItemHandler = (ExpenseItemHandler) helpers.getHandler(8);
                EChargeItemData expenseItem = expenseItemHandler.getExpenseItem(chargeId);
                if (expenseItem != null) {
                    // For billId 23 and 24, the expense item's memo and image flag overwrite the
                    // charge's own values. Other ids blank both. The memo block further down reads
                    // these fields, so this branch must run first.
                    if ("23".equals(data.getBillId())) {
                        typeName.setText("报销结算-".concat(expenseItem.name));
                        // In this adapter the value only decides whether the picture mark shows.
                        // Any non-empty string turns it on.
                        data.setImageUrl(expenseItem.images > 0 ? "expense" : null);
                        data.setMemo(expenseItem.memo);
                    } else if ("24".equals(data.getBillId())) {
                        typeName.setText("报销-".concat(expenseItem.name));
                        data.setImageUrl(expenseItem.images > 0 ? "expense" : null);
                        data.setMemo(expenseItem.memo);
                    } else {
                        typeName.setText(chargeName.concat("-").concat(expenseItem.name));
                        data.setImageUrl(null);
                        data.setMemo("");
                    }
                } else {
                    typeName.setText(chargeName);
                }
                // The project name line appears only when the item has a non-empty project name.
                if (expenseItem != null && !TextUtils.isEmpty(expenseItem.projectName)) {
                    extraInfo.setText(expenseItem.projectName);
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
            } else if (billType == 17) {
                //报销项目
                ExpenseProjectHandler expenseProjectHandler = (ExpenseProjectHandler) helpers.getHandler(9);
                ExpenseProject project = expenseProjectHandler.getProject(chargeId);
                String title = chargeName.concat("-全项目");
                typeName.setText(title);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));
                // The project line appears only when a project was found and has a name.
                if (project != null && !TextUtils.isEmpty(project.getpName())) {
                    extraInfo.setText(project.getpName());
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                //项目结算不显示设置为未指定
                data.setImageUrl(null);
                data.setMemo("");
            } else if (billType == 19) {
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setBgColor(data.getColor()));
                //房贷
                if ("33".equals(data.getBillId())) {
                    typeName.setText( "房贷结清" );
                } else if ("32".equals(data.getBillId())) {
                    // Date.getMonth is zero-based, hence the +1 for the month number in the title.
                    typeName.setText( String.format( Locale.getDefault(), "房贷还款-%d月账单还款", data.getDate().getMonth() + 1 ) );
                } else {
                    typeName.setText( "房贷流水" );
                    String oldMemo = data.getMemo() == null ? "" : data.getMemo();
                    // The endsWith guard keeps the suffix from being added again each time the
                    // same data object is rebound.
                    if (!oldMemo.endsWith("不支持的类型，请升级APP")) {
                        data.setMemo( oldMemo + "不支持的类型，请升级APP" );
                    }
                }
            } else if (isFixedProductType(billType)) {
                FixedFinanceHandler fixedFinanceHandler = (FixedFinanceHandler) helpers.getHandler(7);
                typeName.setText(fixedFinanceHandler.getTitle(chargeId));
                // The product is dereferenced without a check, so each fixed-product charge must
                // resolve to a product through the handler.
                FixedFinanceProduct product = fixedFinanceHandler.getProduct(chargeId);
                extraInfo.setText(product.getName());
                extraInfoLayout.setVisibility(View.VISIBLE);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(fixedFinanceHandler.getIconName(chargeId)).setBgColor(fixedFinanceHandler.getColor(chargeId)));
            }else if (billType == 20) {
                //蚂蚁借呗
                LoanChargeHandler loanChargeHandler = (LoanChargeHandler) helpers.getHandler(12);
                typeName.setText(loanChargeHandler.getLoanTypeTitle(data));
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(loanChargeHandler.getLoanIconName(data)).setBgColor(loanChargeHandler.getLoanColor(data)));

            }  else {
                typeName.setText(chargeName);
                typeImg.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getIcon()).setImageColor(data.getColor()).setBgColor(data.getColor()));
            }
            // The installment badge appears only on plain charges that report isInstallment.
            if (billType == 0) {
                installmentImage.setVisibility(data.isInstallment() ? View.VISIBLE : View.GONE);
            } else {
                installmentImage.setVisibility(View.GONE);
            }

            // Plain charges, and balance rows other than 27 and 28, get the inner icon padding.
            // Every other row draws its icon edge to edge.
            if (billType == 0) {
                typeImg.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            } else if (billType == 14) {
                String billId = data.getBillId();
                if ("27".equals(billId) || "28".equals(billId)) {
                    typeImg.setPadding(0, 0, 0, 0);
                } else {
                    typeImg.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                }
            } else {
                typeImg.setPadding(0, 0, 0, 0);
            }

            // Balance rows skip this block because their memo already sits in the match-account
            // line.
            if (billType != 14) {


                StringBuilder builder = new StringBuilder();
                String imageUrl = data.getImageUrl();
                String memo = data.getMemo();

                // Charges from source types 2, 7, 8 and 9 show only the memo. The extra-info
                // divider shows when there is a memo or a picture.
                if (data.getSourceType() == 2
                        || data.getSourceType() == 7
                        || data.getSourceType() == 8
                        || data.getSourceType() == 9) {
                    if (TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(memo)) {
                        ViewFinder.find(view, R.id.extra_info_div).setVisibility(View.GONE);
                    } else {
                        ViewFinder.find(view, R.id.extra_info_div).setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(memo)) {
                        builder.append(memo);
                    }

                } else {
                    // Otherwise the leading text is chosen in this order: the shared-book label
                    // for type 8, then the remark when remarks are on, then the label for billId
                    // 29. The memo follows after " | ", so remark "A" and memo "B" give "A | B".
                    if (billType == 8) {
                        //共享流水
                        builder.append("共享账本流水");
                    } else if (showRemarks && !TextUtils.isEmpty(data.getRemark())) {
                        builder.append(data.getRemark());
                    } else if ("29".equals(data.getBillId())) {
                        AccountLabelHelper accountLabelHelper = (AccountLabelHelper) helpers.getHandler(4);
                        String label = accountLabelHelper.getLabel(data.getChargeId());
                        if (label != null) {
                            builder.append(label);
                        }
                    }
                    if (!TextUtils.isEmpty(memo)) {
                        if (builder.length() > 0) {
                            builder.append(" | ");
                        }
                        builder.append(memo);
                    }
                }

                // With neither text nor picture the memo container is hidden. It was made visible
                // at the top of the bind, so a recycled row starts shown.
                if (TextUtils.isEmpty(builder) && TextUtils.isEmpty(imageUrl)) {
                    memoContainer.setVisibility(View.GONE);
                }

                feesRemark.setText(builder);
                markPicture.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
                // The separator between the picture mark and the text shows only when both are
                // present.
                markPictureLine.setVisibility(!(TextUtils.isEmpty(imageUrl) || builder.length() == 0) ? View.VISIBLE : View.GONE);
            }

            // Copied to a final local so the anonymous listener can read it.
            final int fbillType = billType;
            // Replaced on every bind so a recycled row opens the screen for its current charge.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loan charges pick a screen by the loan's isEnd flag. With 0, types 3 and 4
                    // open the refund screen and type 5 the addition screen. Any other value opens
                    // the change-charge screen, which types 2, 6 and 18 always use.
                    if (isLoanType(fbillType)){
                        LoanHelper loanHelper = (LoanHelper) helpers.getHandler(2);
                        LoanOwed owed = loanHelper.getLoanOwed(chargeId);
                        if (fbillType == 3 || fbillType == 4) {
                            Intent intent;
                            if (owed.getIsEnd() == 0) {
                                intent = ReceiveRefundMoneyActivity.createIntent(context, owed.getLoanId(), owed.getType(), chargeId);
                            } else {
                                intent = LOChangeChargeActivity.getStartIntent(context, owed.getLoanId(), chargeId);
                            }

                            context.startActivity(intent);
                        } else if (fbillType == 5) {
                            Intent intent;
                            if (owed.getIsEnd() == 0) {
                                intent = AdditionalLoanOwedActivity.buildIntent(context, owed.getLoanId(), owed.getType(), chargeId);
                            } else {
                                intent = LOChangeChargeActivity.getStartIntent(context, owed.getLoanId(), chargeId);
                            }
                            context.startActivity(intent);
                        } else if (fbillType == 2 || fbillType == 6 || fbillType == 18) {
                            Intent intent = LOChangeChargeActivity.getStartIntent(context, owed.getLoanId(), chargeId);
                            context.startActivity(intent);
                        }
                    }else {
                        // Other charges dispatch on the show type. A type with no branch here,
                        // such as 19, does nothing on click.
                        if (fbillType == 1) {
                            //转账
                            Intent intent = FundTransferDetailActivity.getStartIntent(context, data.getChargeId());
                            context.startActivity(intent);
                        } else if (fbillType == 15) {
                            //报销结算、报销
                            EChargeItemData expenseItem = ((ExpenseItemHandler) helpers.getHandler(8)).getExpenseItem(chargeId);
                            // No expense item means there is nothing to open, so the click is
                            // dropped.
                            if (expenseItem == null) {
                                return;
                            }
                            String stItemId = expenseItem.getEcId();
                            Intent intent = ExpenseChargeDetailActivity.createIntent(context, stItemId);
                            context.startActivity(intent);
                        } else if (fbillType == 0 || fbillType == 14) {
                            Intent intent = ChargeDetailActivity.newIntent(context, data.getChargeId());
                            context.startActivity(intent);
                        } else if (fbillType == 7) {
                            //信用卡还款、手动设置账单
                            String billId = data.getBillId();
                            // billId 3 and 4 open the refund screen. Any other billId opens the
                            // installment detail.
                            if (billId.equals("3") || billId.equals("4")) {
                                Intent intent = CreditRefundActivity.createIntent(context, null, fund, data.getChargeId());
                                context.startActivity(intent);
                            } else {
                                Intent intent = InstallmentDetailActivity.createIntent(context, data.getChargeId(), fund);
                                context.startActivity(intent);
                            }
                        } else if (fbillType == 8) {
                            String name = TextUtils.isEmpty(data.getMemo()) ? data.getTypeName() : data.getMemo();
                            Intent intent = ShareBookMatchChargeListActivity.getStartIntent(context, name, data.getBooksId(), fund.getFundId());
                            context.startActivity(intent);
                        } else if(isFixedProductType(fbillType)){
                            FixedFinanceHandler fixedFinanceHandler = (FixedFinanceHandler) helpers.getHandler(7);
                            FixedFinanceProduct product = fixedFinanceHandler.getProduct(chargeId);
                            String oprType = data.getBillId();
                            Intent intent = null;
                            // Type 9 with billId 4 opens the charge detail. Other type 9 ids and
                            // types 10 and 11 open the end screen; 12 opens redeem and 13 opens
                            // addition.
                            if (fbillType == 9) {
                                if (oprType.equals("4")) {
                                    intent = FixedFINProductChargeDetailActivity.createIntent(context, product, chargeId);
                                } else {
                                    intent = FixedFINProductEndActivity.createIntent(context, product, chargeId);
                                }

                            } else if (fbillType == 13) {
                                intent = FixedFINProductAdditionActivity.createIntent(context, product, chargeId);
                            } else if (fbillType == 12) {
                                intent = FixedFINProductRedeemActivity.createIntent(context, product, chargeId);
                            } else if (fbillType == 11 || fbillType == 10) {
                                intent = FixedFINProductEndActivity.createIntent(context, product, chargeId);

                            }
                            context.startActivity(intent);

                        } else if (fbillType == 17 || fbillType == 16) {
                            // The flag tells the settle screen whether this is a whole-project
                            // settlement (17) or a single item (16).
                            boolean isTotalSettle = fbillType == 17;
                            Intent intent = ExpenseSettleActivity.newIntent(context, data.getChargeId(), data.getRelatedId(), isTotalSettle);
                            context.startActivity(intent);
                        } else if (fbillType == 20) {
                            //蚂蚁借呗
                            Intent intent = null;
                            // billId 3 opens the creation screen for the related id. Any other
                            // billId opens early repayment for this charge.
                            if ("3".equals(data.getBillId())) {
                                //创建借钱流水跳到创建页
                                intent = AddAntLoanActivity.createLoanIntent(context, data.getRelatedId());
                            } else {
                                intent = AntLoanEarlyPayActivity.newIntentForCharge(context, data.getChargeId());
                            }
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Types 2 to 6 and 18. Display and click code both test this set, so a new loan type needs
     * adding only here.
     */
    private boolean isLoanType(int fbillType) {
        return fbillType == 2 || fbillType == 3 || fbillType == 4
              || fbillType == 5 || fbillType == 6 || fbillType == 18;
    }

    /**
     * Types 9 to 13 inclusive. Display and click code both rely on this set.
     */
    private boolean isFixedProductType(int billType) {
        return billType == 9 || billType == 10
                || billType == 11 || billType == 13
                || billType == 12;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No child is selectable. Rows react only through the click listeners set in getChildView.
        return false;
    }

    /**
     * Callback over group positions. The constructor requires a non-null instance.
     */
    public interface PositionFilter {
        boolean isExpandable(int groupPos);
    }

}
