package com.lormevio.accounting.jz.antLoan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * A cash-loan account is opened with its limit, and money borrowed from it into an account: more
 * than the limit is refused, the loan itself is owed in full; after an early payment the loan's
 * detail shows what is left.
 */
@RunWith(RobolectricTestRunner.class)
public class CashLoanTest {

    @Test
    public void accountOpenedAndMoneyBorrowedWithinItsLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();

        try (ActivityController<AddAntLoanAccountActivity> controller = Robolectric.buildActivity(
                AddAntLoanAccountActivity.class, AddAntLoanAccountActivity.newIntent(context, null, null)).setup()) {
            AddAntLoanAccountActivity activity = controller.get();
            EditText name = activity.findViewById(R.id.account_name);
            idleUntil(() -> name.length() > 0);
            ((EditText) activity.findViewById(R.id.ant_quota)).setText("20000");
            ((EditText) activity.findViewById(R.id.ant_repay_date)).setText("10");
            activity.findViewById(R.id.account_save).performClick();
            idleUntil(activity::isFinishing);
        }
        FundAccount account = DBHelper.getInstance(context).getFundAccountDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).and().eq("cparent", "23").queryForFirst();
        assertEquals(20000, DataManager.getInstance().getAntCashNowService()
                .getAntCashNowByFundId(context, account.getFundId()).blockingGet().get().getQuota(), 0.001);

        try (ActivityController<AddAntLoanActivity> controller = Robolectric.buildActivity(
                AddAntLoanActivity.class, AddAntLoanActivity.createFundIntent(context, account.getFundId())).setup()) {
            AddAntLoanActivity activity = controller.get();
            idleUntil(() -> ((TextView) activity.findViewById(R.id.target_fund_name)).length() > 0);
            ((EditText) activity.findViewById(R.id.loan_money)).setText("30000");
            ((EditText) activity.findViewById(R.id.loan_rate)).setText("5");
            activity.findViewById(R.id.save).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("最多可借"));
            ((EditText) activity.findViewById(R.id.loan_money)).setText("6000");
            activity.findViewById(R.id.save).performClick();
            idleUntil(activity::isFinishing);
            assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        }
        AntCashNowLoan loan = DBHelper.getInstance(context).getAntCashNowLoanDao().queryBuilder().queryForFirst();
        assertEquals(6000, DataManager.getInstance().getAntCashNowLoanService()
                .getLoanOutstanding(context, loan.getLoanId()).blockingGet(), 0.001);

        // an early payment of 2000 from the account the loan went into leaves 4000 owed
        try (ActivityController<AntLoanEarlyPayActivity> controller = Robolectric.buildActivity(
                AntLoanEarlyPayActivity.class, AntLoanEarlyPayActivity.newIntentWithLoan(context, loan.getLoanId(), false)).setup()) {
            AntLoanEarlyPayActivity activity = controller.get();
            idleUntil(() -> activity.findViewById(R.id.left_capital_desc).getVisibility() == android.view.View.VISIBLE
                    && ((TextView) activity.findViewById(R.id.pay_fund_name)).length() > 0);
            assertEquals("待还本金6000.00", ((TextView) activity.findViewById(R.id.left_capital_desc)).getText().toString());
            ((EditText) activity.findViewById(R.id.pay_capital)).setText("2000");
            activity.findViewById(R.id.save).performClick();
            idleUntil(activity::isFinishing);
            assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4000, DataManager.getInstance().getAntCashNowLoanService()
                .getLoanOutstanding(context, loan.getLoanId()).blockingGet(), 0.001);

        // the loan's detail lists its records and shows what is still owed and repaid
        try (ActivityController<AntLoanDetailActivity> controller = Robolectric.buildActivity(
                AntLoanDetailActivity.class, AntLoanDetailActivity.newIntent(context, loan.getLoanId())).setup()) {
            AntLoanDetailActivity activity = controller.get();
            TextView owed = activity.findViewById(R.id.ant_loan_current_loan);
            idleUntil(() -> owed.length() > 0);
            assertEquals("-4000.00", owed.getText().toString());
            assertEquals("已还本金：2000.00", ((TextView) activity.findViewById(R.id.ant_loan_total_pay_capital)).getText().toString());
            assertTrue(((RecyclerView) activity.findViewById(R.id.content_list)).getAdapter().getItemCount() > 1);
        }
    }

    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
