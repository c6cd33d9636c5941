/*
 * Binds each LoanPayment to a loan summary row showing the account name, start date, borrowed
 * total, repaid principal and interest. An end marker appears once the repaid principal reaches
 * the total. Layout and view lookup come from BaseRecyclerAdapter, and tapping a row opens
 * AntLoanDetailActivity for that payment's loan id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.jz.antLoan.AntLoanDetailActivity;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.util.AppUtils;

public class AntLoanListAdapter extends BaseRecyclerAdapter<LoanPayment> {


    public AntLoanListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.view_ant_loan_list_item;
    }

    @Override
    public void bindData(final BaseViewHolder holder, LoanPayment loanPayment, int position) {
        TextView name = (TextView) holder.findView(R.id.name);
        TextView date = (TextView) holder.findView(R.id.date);
        TextView loanMoney = (TextView) holder.findView(R.id.loan_money);
        TextView backMoney = (TextView) holder.findView(R.id.back_money);
        TextView interest = (TextView) holder.findView(R.id.interest);
        ImageView iconEnd = (ImageView) holder.findView(R.id.icon_end);

        name.setText(loanPayment.getLoan().getThisFund().getFundAccount().getAccountName());
        // Dashes in the stored start date are shown as dots.
        date.setText(loanPayment.getLoan().getStartDate().replace('-', '.'));
        loanMoney.setText(AppUtils.formatMoneyGrouped(loanPayment.getLoan().getTotalLoan()));
        backMoney.setText(AppUtils.formatMoneyGrouped(loanPayment.getPrincipal()));
        interest.setText(AppUtils.formatMoneyGrouped(loanPayment.getInterest()));
        // Example: with a total of 5000, repaid principal of 5000 shows the marker, while 4999.99
        // hides it.
        boolean loanEnd = loanPayment.getPrincipal() >= loanPayment.getLoan().getTotalLoan();
        iconEnd.setVisibility(loanEnd ? View.VISIBLE : View.GONE);

        // A new listener is set on every bind, and it reads the position at click time rather than
        // using the bound position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Clicks on header or footer rows, or with no position, are ignored. The position
                // is then shifted by the header count so that it indexes getData().
                if (position < getHeaderCount() || position >= getItemCount() - getFooterCount()) {
                    return;
                }
                position -= getHeaderCount();
                AntCashNowLoan loan = getData().get(position).getLoan();
                context.startActivity(AntLoanDetailActivity.newIntent(context, loan.getLoanId()));
            }
        });
    }
}
