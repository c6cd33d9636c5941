package com.lormevio.accounting.jz.loanOwed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoanOwedItem;
import com.lormevio.accounting.data.LoanOwedService;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Money lent to someone from the cash account, part of it received back, the rest settled on the
 * settle screen; and a debt, more borrowed on the add-more screen, repaid in part on the repay screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoanOwedTest {

    private Context context;
    private User user;
    private FundAccount cash;
    private LoanOwedService loans;
    private FundAccountService funds;

    @Before
    public void newUser() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        loans = DataManager.getInstance().getLoanOwedService();
        funds = DataManager.getInstance().getFundAccountService();
        cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
    }

    /**
     * Records a loan (type 0) or debt on the add screen, opened from the kind account's record list
     * as its add button does; a zero amount is refused first.
     */
    private LoanOwed newLoan(int type, String person, double money) throws Exception {
        String kindId = type == 0 ? "10" : "11";
        FundAccount kind = DBHelper.getInstance(context).getFundAccountDao().queryForId(kindId);
        FundAccount own = new FundAccount(user.getUserId() + (type == 0 ? "-5" : "-6"));
        own.setAccountName(kind.getAccountName());
        own.setParent(kind);
        own.setUserId(user.getUserId());
        own.setStartColor(kind.getColor());
        own.setEndColor(kind.getColor());
        funds.saveFundAccount(context, own, true).blockingGet();
        Intent add;
        try (ActivityController<LoanOwedRecordActivity> controller = Robolectric.buildActivity(LoanOwedRecordActivity.class,
                LoanOwedRecordActivity.newIntent(context, own.getFundId())).setup()) {
            controller.get().findViewById(R.id.add_loan_owed).performClick();
            add = shadowOf(controller.get()).getNextStartedActivity();
        }
        try (ActivityController<AddLoanOwedActivity> controller = Robolectric.buildActivity(AddLoanOwedActivity.class, add).setup()) {
            AddLoanOwedActivity activity = controller.get();
            idleUntil(() -> ((android.widget.TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
            ((EditText) activity.findViewById(R.id.loan_owed_person)).setText(person);
            ((EditText) activity.findViewById(R.id.loan_owed_money)).setText("0");
            activity.findViewById(R.id.save_loan_owed).performClick();
            assertEquals("金额不能为0哦", ShadowToast.getTextOfLatestToast());
            ((EditText) activity.findViewById(R.id.loan_owed_money)).setText(String.valueOf(money));
            activity.findViewById(R.id.save_loan_owed).performClick();
            idleUntil(activity::isFinishing);
            add = shadowOf(activity).getNextStartedActivity();
        }
        // the success screen's finish button leads to the new loan's detail
        try (ActivityController<LoanOwedAddSuccessActivity> controller = Robolectric.buildActivity(
                LoanOwedAddSuccessActivity.class, add).setup()) {
            controller.get().findViewById(R.id.finish).performClick();
            assertEquals(LoanOwedDetailActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
        List<LoanOwedItem> open = loans.getLoanOwedRecords(context, user.getUserId(), own.getFundId(), 0, 20, 0).blockingGet();
        assertEquals(1, open.size());
        assertEquals(person, open.get(0).getLoanOwed().getLenderOrBorrower());
        return open.get(0).getLoanOwed();
    }

    private double cashBalance() {
        return funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet();
    }

    @Test
    public void loanPartlyReceivedBackThenSettled() throws Exception {
        LoanOwed loan = newLoan(0, "小王", 1000);
        assertEquals(-1000, cashBalance(), 0.001);

        try (ActivityController<ReceiveRefundMoneyActivity> controller = Robolectric.buildActivity(ReceiveRefundMoneyActivity.class,
                ReceiveRefundMoneyActivity.createIntent(context, loan.getLoanId(), 0, null)).setup()) {
            ReceiveRefundMoneyActivity activity = controller.get();
            idleUntil(() -> activity.findViewById(R.id.money) != null
                    && ((android.widget.TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
            EditText money = activity.findViewById(R.id.money);
            money.setText("1200");
            activity.findViewById(R.id.ok).performClick();
            assertEquals("收款金额须小于等于剩余借出款", ShadowToast.getTextOfLatestToast());
            money.setText("300");
            activity.findViewById(R.id.ok).performClick();
            idleUntil(activity::isFinishing);
        }
        LoanOwed read = loans.getLoanOwedById(context, loan.getLoanId()).blockingGet().get();
        assertEquals(700, read.getLoanOwedMoney(), 0.001);
        assertEquals(-700, cashBalance(), 0.001);
        assertEquals(2, loans.getChangeUcList(context, user.getUserId(), read).blockingGet().size());
        try (ActivityController<LoanOwedDetailActivity> controller = Robolectric.buildActivity(LoanOwedDetailActivity.class,
                LoanOwedDetailActivity.newIntent(context, loan.getLoanId(), 0)).setup()) {
            LoanOwedDetailActivity activity = controller.get();
            idleUntil(() -> activity.findViewById(R.id.loan_owed_left_money) != null
                    && "700.00".contentEquals(((android.widget.TextView) activity.findViewById(R.id.loan_owed_left_money)).getText()));
        }

        try (ActivityController<EndLoanOwedActivity> controller = Robolectric.buildActivity(EndLoanOwedActivity.class,
                EndLoanOwedActivity.newIntent(context, loan.getLoanId(), 0)).setup()) {
            EndLoanOwedActivity activity = controller.get();
            idleUntil(() -> ((android.widget.Spinner) activity.findViewById(R.id.account_spinner)).getCount() > 0);
            ((EditText) activity.findViewById(R.id.interest_input)).setText("20");
            activity.findViewById(R.id.btn_save).performClick();
            idleUntil(activity::isFinishing);
            assertEquals("结清成功", ShadowToast.getTextOfLatestToast());
        }
        read = loans.getLoanOwedById(context, loan.getLoanId()).blockingGet().get();
        assertEquals(1, read.getIsEnd());
        assertEquals(20, cashBalance(), 0.001);
        // the settled tab of the record list shows all that came back: 1000 lent with 20 interest
        try (ActivityController<LoanOwedRecordActivity> controller = Robolectric.buildActivity(LoanOwedRecordActivity.class,
                LoanOwedRecordActivity.newIntent(context, read.getThisFund().getFundId())).setup()) {
            ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
            android.view.ViewGroup pager = controller.get().findViewById(R.id.pager);
            idleUntil(() -> {
                android.view.ViewGroup list = pager.getChildCount() < 2 ? null : pager.getChildAt(1).findViewById(R.id.data_list);
                return list != null && list.getChildCount() == 1 && ((android.widget.TextView) list.getChildAt(0)
                        .findViewById(R.id.money)).getText().toString().replace(",", "").equals("1020.00");
            });
        }
    }

    @Test
    public void debtRepaidInPartLeavesTheRest() throws Exception {
        LoanOwed debt = newLoan(1, "老李", 500);
        assertEquals(500, cashBalance(), 0.001);

        // 100 more borrowed into the cash account on the add-more screen; an empty amount refused
        try (ActivityController<AdditionalLoanOwedActivity> controller = Robolectric.buildActivity(AdditionalLoanOwedActivity.class,
                AdditionalLoanOwedActivity.buildIntent(context, debt.getLoanId(), 1, null)).setup()) {
            AdditionalLoanOwedActivity activity = controller.get();
            idleUntil(() -> activity.findViewById(R.id.money) != null
                    && ((android.widget.TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
            activity.findViewById(R.id.ok).performClick();
            assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
            ((EditText) activity.findViewById(R.id.money)).setText("100");
            activity.findViewById(R.id.ok).performClick();
            idleUntil(activity::isFinishing);
            assertEquals("追加欠款成功", ShadowToast.getTextOfLatestToast());
        }
        debt = loans.getLoanOwedById(context, debt.getLoanId()).blockingGet().get();
        assertEquals(600, debt.getLoanOwedMoney(), 0.001);
        assertEquals(600, cashBalance(), 0.001);
        try (ActivityController<ReceiveRefundMoneyActivity> controller = Robolectric.buildActivity(ReceiveRefundMoneyActivity.class,
                ReceiveRefundMoneyActivity.createIntent(context, debt.getLoanId(), 1, null)).setup()) {
            ReceiveRefundMoneyActivity activity = controller.get();
            idleUntil(() -> activity.findViewById(R.id.money) != null
                    && ((android.widget.TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
            ((EditText) activity.findViewById(R.id.money)).setText("200");
            activity.findViewById(R.id.ok).performClick();
            idleUntil(activity::isFinishing);
        }
        assertEquals(400, loans.getLoanOwedById(context, debt.getLoanId()).blockingGet().get().getLoanOwedMoney(), 0.001);
        assertEquals(400, cashBalance(), 0.001);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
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
