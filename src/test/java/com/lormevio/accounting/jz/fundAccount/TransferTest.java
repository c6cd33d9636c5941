package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.UUID;

/**
 * A transfer with a fee from the cash account to the bank card changes both balances, and its
 * detail shows the two accounts, the amount and the fee.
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

        TransferCycle transfer = new TransferCycle(UUID.randomUUID().toString());
        transfer.setUserId(user.getUserId());
        transfer.setOutAccount(cash);
        transfer.setInAccount(card);
        transfer.setMoney(300);
        transfer.setPoundage(5);
        transfer.setCycleType(-1);
        transfer.setStartDate(new Date());
        transfer.setMemo("存工资卡");
        DataManager.getInstance().getTransferService().addTransferCycle(context, transfer).blockingGet();

        assertEquals(695, funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet(), 0.001);
        assertEquals(300, funds.getFundBalance(context, user.getUserId(), card.getFundId()).blockingGet(), 0.001);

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
