/*
 * Fills each row of the house loan repayment list. The row shows principal, interest, the year and
 * month split out of the repayment date string, the payment amount and a period label that depends
 * on the payment status. A paid marker image is shown only for status 1.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.util.AppUtils;

public class HouseLoanRepaymentAdapter extends BaseRecyclerAdapter<HouseLoanRepayment> {


    public HouseLoanRepaymentAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.house_repayment_item;
    }

    @Override
    public void convert(BaseViewHolder holder, HouseLoanRepayment data, int position) {
        holder.setText(R.id.tv_principal, "本金：" + AppUtils.formatMoney(data.getPrincipal()));
        holder.setText(R.id.tv_interest, "利息：" + AppUtils.formatMoney(data.getInterest()));

        // This expects at least a year and a month separated by "-"; a string without a hyphen
        // would throw an ArrayIndexOutOfBoundsException on date[1].
        String[] date = data.getRepaymentdate().split("-");
        holder.setText(R.id.tv_repayment_year, date[0] + "年");
        holder.setText(R.id.tv_repayment_month, date[1] + "月");
        holder.setText(R.id.tv_repayment_money, AppUtils.formatMoney(data.getPaymentmoney()));

        // Status 0 reads as pending and any other value reads as paid, while the image below
        // appears only for exactly 1.
        if (data.getPaymentstatus() == 0) {
            holder.setText(R.id.tv_repayment_number, "第" + data.getRepaymentnumber() + "期待还");
        } else {
            holder.setText(R.id.tv_repayment_number, "第" + data.getRepaymentnumber() + "期已还");
        }

        ImageView ivHuanqing = (ImageView) holder.findView(R.id.iv_huanqing);
        ivHuanqing.setVisibility(data.getPaymentstatus() == 1 ? View.VISIBLE : View.GONE);
    }


}
