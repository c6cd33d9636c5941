/*
 * Binds each LoanPayment to an open-loan row. The row shows a status icon tinted from the current
 * skin, the start date with dots, an optional memo and the principal still owed. The layout id is
 * fixed, and the base adapter handles holder creation and view lookup.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;

public class AntLoanOpenListAdapter extends BaseRecyclerAdapter<LoanPayment> {


    public AntLoanOpenListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.list_ant_loan_open_list;
    }

    @Override
    public void bindData(BaseViewHolder holder, LoanPayment loanPayment, int position) {
        JZImageView statusIcon = (JZImageView) holder.findView(R.id.iv_status);
        TextView date = (TextView) holder.findView(R.id.date);
        TextView memo = (TextView) holder.findView(R.id.memo);
        TextView money = (TextView) holder.findView(R.id.money);
        // Any repaid principal or interest selects the partly-repaid icon and colour; when both
        // are zero, the not-repaid pair is used.
        boolean partlyRepaid = loanPayment.getPrincipal() > 0 || loanPayment.getInterest() > 0;
        String typeIcon = partlyRepaid ? "ic_bill_part_refund2" : "ic_bill_not_refund";
        String typeColor = partlyRepaid ? "skin_color_text_third" : "skin_color_text_second";
        SkinManager skin = SkinManager.getInstance();
        int color = skin.getSkinResources().getColor(typeColor);
        statusIcon.setImageState(new JZImageView.ImageStateBuilder().
                imageName(typeIcon).imageColorValue(color));
        date.setText(loanPayment.getLoan().getStartDate().replace('-', '.'));
        // The memo view is collapsed when the loan has no memo, and shown again on reuse when it
        // has one.
        if (TextUtils.isEmpty(loanPayment.getLoan().getMemo())) {
            memo.setVisibility(View.GONE);
        } else {
            memo.setVisibility(View.VISIBLE);
            memo.setText(loanPayment.getLoan().getMemo());
        }
        // Shows the total loan minus the repaid principal, without subtracting interest. Example:
        // 1000 borrowed, with 400 principal and 30 interest repaid, shows 600.
        money.setText(AppUtils.formatMoneyGrouped(loanPayment.getLoan().getTotalLoan() - loanPayment.getPrincipal()));
    }
}
