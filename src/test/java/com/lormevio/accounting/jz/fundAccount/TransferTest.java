package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddFundTransferActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.FundTransferRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A transfer with a fee from the cash account to the bank card, made on the transfer screen,
 * changes both balances (a transfer to the same account is refused first); the transfer list
 * holds it and its detail shows the two accounts, the amount and the fee.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void transferWithAFeeChangesBothBalances() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-2");
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1000, null).blockingGet();

        try (ActivityController<AddFundTransferActivity> controller = Robolectric.buildActivity(
                AddFundTransferActivity.class, AddFundTransferActivity.newIntent(context, null)).setup()) {
            AddFundTransferActivity activity = controller.get();
            TextView in = activity.findViewById(R.id.account_in_name);
            FundTestSupport.idleUntil(() -> "储蓄卡".equals(in.getText().toString()));
            assertEquals("现金", ((TextView) activity.findViewById(R.id.account_out_name)).getText().toString());
            ((EditText) activity.findViewById(R.id.transfer_money)).setText("300");
            ((EditText) activity.findViewById(R.id.transfer_fee_money)).setText("5");
            ((EditText) activity.findViewById(R.id.transfer_memo)).setText("存工资卡");

            // the cash account picked as the receiving account too
            activity.findViewById(R.id.account_in_container).performClick();
            activity.onFundAccountSelected(cash);
            activity.findViewById(R.id.transfer_ok).performClick();
            assertEquals("不可向同账户转账", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            activity.findViewById(R.id.account_in_container).performClick();
            activity.onFundAccountSelected(card);
            activity.findViewById(R.id.transfer_ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        assertEquals(695, funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet(), 0.001);
        assertEquals(300, funds.getFundBalance(context, user.getUserId(), card.getFundId()).blockingGet(), 0.001);

        try (ActivityController<FundTransferRecordActivity> controller = Robolectric.buildActivity(
                FundTransferRecordActivity.class, FundTransferRecordActivity.newIntent(context, false)).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.transfer_list);
            FundTestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        }

        UserCharge out = DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("ibillid", "4").and().eq("cuserid", user.getUserId()).queryForFirst();
        try (ActivityController<FundTransferDetailActivity> controller = Robolectric.buildActivity(
                FundTransferDetailActivity.class, FundTransferDetailActivity.getStartIntent(context, out.getChargeId())).setup()) {
            FundTransferDetailActivity activity = controller.get();
            TextView fee = activity.findViewById(R.id.transfer_fee_money);
            FundTestSupport.idleUntil(() -> fee.length() > 0);
            assertEquals("现金", ((TextView) activity.findViewById(R.id.transfer_out)).getText().toString());
            assertEquals("储蓄卡", ((TextView) activity.findViewById(R.id.transfer_in)).getText().toString());
            assertEquals("300.00", ((TextView) activity.findViewById(R.id.transfer_money)).getText().toString());
            assertEquals("5.00", fee.getText().toString());
        }
    }
}
