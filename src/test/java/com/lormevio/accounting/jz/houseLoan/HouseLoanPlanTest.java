package com.lormevio.accounting.jz.houseLoan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A commercial house loan of 1,000,000 at 4.9% a year over the default 20 years, repaid in equal
 * instalments: its plan has 240 months of 6544.44 each. Settled in full and then un-settled on
 * its detail, it is owed again.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseLoanPlanTest {

    @Test
    public void monthlyPlanFromAmountRateAndTerm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        FundAccount kind = DBHelper.getInstance(context).getFundAccountDao().queryForId("18");
        try (ActivityController<AddHouseLoanActivity> controller = Robolectric.buildActivity(AddHouseLoanActivity.class,
                AddHouseLoanActivity.createIntent(context, null, kind)).setup()) {
            AddHouseLoanActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.account_name)).setText("幸福小区");
            ((EditText) activity.findViewById(R.id.account_balance)).setText("1000000");
            ((EditText) activity.findViewById(R.id.et_business_limit)).setText("1000000");
            ((EditText) activity.findViewById(R.id.et_business_rate)).setText("4.9");
            ((EditText) activity.findViewById(R.id.et_first_repayment_money)).setText("6544.44");
            activity.findViewById(R.id.account_add).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(activity.isFinishing());
        }
        List<HouseLoanRepayment> plan = DBHelper.getInstance(context).getHouseLoanRepaymentDao().queryBuilder()
                .orderBy("repaymentnumber", true).query();
        assertEquals(240, plan.size());
        assertEquals(6544.44, plan.get(0).getPaymentmoney(), 0.01);
        assertEquals(6544.44, plan.get(120).getPaymentmoney(), 0.01);
        assertEquals(4083.33, plan.get(0).getInterest(), 0.01);

        // settled in full on the settle screen: the account's loan balance is gone and the loan is closed
        HouseLoan loan = DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0);
        String userId = loan.getUserid(), fundId = loan.getFundAccount().getFundId();
        assertEquals(1000000, DataManager.getInstance().getFundAccountService().getFundBalance(context, userId, fundId).blockingGet(), 0.001);
        try (ActivityController<HouseLoanSettleActivity> controller = Robolectric.buildActivity(HouseLoanSettleActivity.class,
                HouseLoanSettleActivity.createIntent(context, 1000000, 0, loan)).setup()) {
            HouseLoanSettleActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_left_money)).setText("1000000");
            activity.findViewById(R.id.account_add).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(activity.isFinishing());
        }
        assertEquals(1, DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0).getIsSettle());
        assertEquals(0, DataManager.getInstance().getFundAccountService().getFundBalance(context, userId, fundId).blockingGet(), 0.001);

        // the loan's detail undoes the settling: the loan is open and owed again
        try (ActivityController<HouseLoanDetailActivity> controller = Robolectric.buildActivity(HouseLoanDetailActivity.class,
                HouseLoanDetailActivity.createIntent(context, fundId)).setup()) {
            HouseLoanDetailActivity activity = controller.get();
            TextView repaid = activity.findViewById(R.id.tv_house_repayment_money);
            for (int i = 0; i < 100 && repaid.length() == 0; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            activity.findViewById(R.id.close_account).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_settle).performClick();
            for (int i = 0; i < 100 && DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0).getIsSettle() == 1; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(0, DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0).getIsSettle());
        assertEquals(1000000, DataManager.getInstance().getFundAccountService().getFundBalance(context, userId, fundId).blockingGet(), 0.001);
    }
}
