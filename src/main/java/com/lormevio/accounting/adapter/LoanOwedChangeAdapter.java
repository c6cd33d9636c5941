/*
 * Shows the change history of a lending or borrowing record. setData puts a "date weekday" title
 * String before the first charge of each day and passes the combined list to the ListBaseAdapter
 * base class. getView builds either a date row or a charge row based on the element's type. For
 * charge rows, the bill id and the direction field choose the label, icon and amount sign. Calling
 * setDirection (or setType) before the list is drawn decides which set of labels is used.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LoanOwedChangeAdapter extends ListBaseAdapter {

    /**
     * 0 selects the lending labels and any other value selects the borrowing labels; an unset
     * field is 0.
     */
    private int direction;

    public LoanOwedChangeAdapter(Context context) {
        super(context);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setData(List data) {
        if (data != null) {
            List result = new ArrayList();
            if (data.size() > 0) {
                for (Object object : data) {
                    // Every element must be a UserCharge; any other type throws a
                    // ClassCastException here.
                    UserCharge userCharge = (UserCharge) object;
                    String date = formatDateWithWeekday(userCharge.getDate());
                    // contains checks the whole result list, so charges from the same day share
                    // one title only if the input is ordered by date.
                    if (!result.contains(date)) {
                        result.add(date);
                    }
                    result.add(userCharge);
                }
            }
            super.addItems(result, false);
        }
    }

    /**
     * setType is the same as setDirection.
     */
    public void setType(int type) {
        setDirection(type);
    }

    /** Rebuilds the whole list; the screens call it with false (no paging). */
    public void updateData(List data, boolean loadMore) {
        // The loadMore flag is ignored.
        setData(data);
    }

    public List getData() {
        return getItems();
    }

    private String formatDateWithWeekday(Date date) {
        String weekday = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK always returns one of the seven constants, so the weekday text is never left
        // empty; the result is DateUtils' date format, a space and the weekday.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                weekday = "周一";
                break;
            case Calendar.TUESDAY:
                weekday = "周二";
                break;
            case Calendar.WEDNESDAY:
                weekday = "周三";
                break;
            case Calendar.THURSDAY:
                weekday = "周四";
                break;
            case Calendar.FRIDAY:
                weekday = "周五";
                break;
            case Calendar.SATURDAY:
                weekday = "周六";
                break;
            case Calendar.SUNDAY:
                weekday = "周日";
                break;
        }
        return DateUtils.getDateFormat().format(date) + " " + weekday;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row kind is chosen with the same split as setData: UserCharge elements are charges and
        // Strings are date titles.
        if (getItems().get(position) instanceof UserCharge) {
            // A recycled view is reused only when its root class matches this row kind
            // (RelativeLayout for charge rows, LinearLayout for date rows), so a date row's view
            // is never filled as a charge row.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                convertView = getInflater().inflate(R.layout.list_loan_owed_change_item, parent, false);
            }

            JZImageView mImgIcon = (JZImageView) convertView.findViewById(R.id.type_icon);
            TextView mTxtName = (TextView) convertView.findViewById(R.id.type_name);
            TextView mTxtMoney = (TextView) convertView.findViewById(R.id.money);
            TextView mTxtMemo = (TextView) convertView.findViewById(R.id.memo);

            UserCharge charge = (UserCharge) getItems().get(position);

            // billId must be non-null, because equals and switch are called on it directly.
            String billId = charge.getBillId();

            // Bill ids "3" and "4" never show a memo, even when one is set.
            if (billId.equals("3") || billId.equals("4") || TextUtils.isEmpty(charge.getMemo())) {
                mTxtMemo.setVisibility(View.GONE);
            } else {
                mTxtMemo.setVisibility(View.VISIBLE);
            }

            String typeName = "";
            String icon = "";
            // The amount is formatted without a sign, and each case adds one. An unlisted bill id
            // leaves an empty label, an empty icon name and an unsigned amount.
            String money = AppUtils.formatMoney(charge.getMoney());

            if (direction == 0) {
                //应收账款
                switch (billId) {
                    case "3":
                        typeName = "借出";
                        icon = "ic_lo_jiechukuan";
                        money = "+" + money;
                        break;
                    case "4":
                        typeName = "借出款结清";
                        icon = "ic_lo_jiechukuan";
                        money = "-" + money;
                        break;
                    case "5":
                        typeName = "利息收入";
                        icon = "ic_lo_lixi";
                        money = "+" + money;
                        break;
                    case "9":
                        typeName = "余额变更";
                        icon = "ic_lo_biangeng";
                        money = "+" + money;
                        break;
                    case "10":
                        typeName = "余额变更";
                        icon = "ic_lo_biangeng";
                        money = "-" + money;
                        break;
                    case "7":
                        typeName = "追加借出";
                        icon = "ic_lo_zhuijia";
                        money = "+" + money;
                        break;
                    case "8":
                        typeName = "收款";
                        icon = "ic_lo_shoukuan";
                        money = "-" + money;
                        break;
                    case "31":
                        typeName = "坏账损失";
                        icon = "ic_lo_huaizhang";
                        money = "-" + money;
                        break;
                }
            } else {
                //应付账款
                switch (billId) {
                    case "4":
                        typeName = "欠款";
                        icon = "ic_lo_qiankuan";
                        money = "-" + money;
                        break;
                    case "3":
                        typeName = "欠款结清";
                        icon = "ic_lo_qiankuan";
                        money = "+" + money;
                        break;
                    case "6":
                        typeName = "利息支出";
                        icon = "ic_lo_lixi";
                        money = "-" + money;
                        break;
                    case "10":
                        typeName = "余额变更";
                        icon = "ic_lo_biangeng";
                        money = "-" + money;
                        break;
                    case "9":
                        typeName = "余额变更";
                        icon = "ic_lo_biangeng";
                        money = "+" + money;
                        break;
                    case "8":
                        typeName = "追加欠款";
                        icon = "ic_lo_zhuijia";
                        money = "-" + money;
                        break;
                    case "7":
                        typeName = "还款";
                        icon = "ic_lo_huankuan";
                        money = "+" + money;
                        break;
                    case "30":
                        typeName = "欠款减免";
                        icon = "ic_lo_huaizhang";
                        money = "+" + money;
                        break;
                }
            }

            // Icons are tinted with the skin's secondary text color.
            int color = AppUtils.getColorRes(getContext(), R.color.skin_color_text_second);
            mImgIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(icon).imageColor(color));
            mTxtName.setText(typeName);
            mTxtMoney.setText(money);

            // The memo text is set even when the view is hidden, so a reused row never keeps an
            // earlier charge's memo.
            mTxtMemo.setText(TextUtils.isEmpty(charge.getMemo()) ? "" : charge.getMemo());

        } else {
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                convertView = getInflater().inflate(R.layout.list_loan_owed_change_date, parent, false);
            }

            TextView mTxtDate = (TextView) convertView.findViewById(R.id.date);

            mTxtDate.setText((String) getItems().get(position));
        }

        return convertView;
    }
}
