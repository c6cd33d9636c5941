/*
 * Checks the lend and borrow flows of the loan-owed screens against the cash account balance and
 * the LoanOwedService records. The @Before method sets up a current user, its cash fund account
 * and the two services. newLoan then drives the add screen, the success screen and the detail
 * screen, and returns the detail for later steps. Later steps open the change dialog, the settle
 * screen and the edit screen from that detail and poll its remaining amount until it changes. One
 * test sets dates, a rate and receipts through the service directly to check the expected interest
 * shown on the detail.
 */
package com.lormevio.accounting.jz.loanOwed;

import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.idleUntil;
import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoanOwedItem;
import com.lormevio.accounting.data.LoanOwedService;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Added from the kind chooser: money lent to someone from the cash account, part of it received
 * back, the rest settled on the settle screen; and a debt, more borrowed on the add-more screen,
 * repaid in part on the repay screen. The user's own loan account shows on the assets tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LoanOwedTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The fields are set again before every test in newUser, so each test starts from the same
     * current user and services.
     */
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
        // The cash account's id is the user id plus "-1"; the balance checks below read this
        // account.
        cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
    }

    /**
     * Records a loan (type 0) or debt on the add screen, chosen as its kind in the chooser of the
     * assets tab's add button; a zero amount is refused first. Returns the loan's detail, which
     * the success screen's finish button leads to.
     */
    private LoanOwedDetailActivity newLoan(int type, String person, double money) throws Exception {
        // Opening the assets tab first is needed because the kind chooser is reached from its add
        // button.
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddLoanOwedActivity activity = screens.open(AddLoanOwedActivity.class,
                FundTestSupport.chooseKind(screens, tab, type == 0 ? "借出" : "欠款"));
        // Typing waits until the type name is filled, so the screen has finished loading.
        idleUntil(() -> ((TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
        ((EditText) activity.findViewById(R.id.loan_owed_person)).setText(person);
        ((EditText) activity.findViewById(R.id.loan_owed_money)).setText("0");
        activity.findViewById(R.id.save_loan_owed).performClick();
        // The save with a zero amount must stop at the toast, leaving the screen open for the real
        // amount.
        assertEquals("金额不能为0哦", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.loan_owed_money)).setText(String.valueOf(money));
        activity.findViewById(R.id.save_loan_owed).performClick();
        idleUntil(activity::isFinishing);
        LoanOwedAddSuccessActivity success = screens.open(LoanOwedAddSuccessActivity.class, next(activity));
        success.findViewById(R.id.finish).performClick();
        LoanOwedDetailActivity detail = screens.open(LoanOwedDetailActivity.class, next(success));
        idleUntil(() -> leftOn(detail).length() > 0);
        // A loan shows what is left as a plain amount, and a debt shows it with a minus sign; for
        // a debt of 500 the text is "-500.00".
        assertEquals((type == 0 ? "" : "-") + AppUtils.formatMoney(money), leftOn(detail));

        // the user's own account of the kind holds it and is shown on the assets tab
        String own = user.getUserId() + (type == 0 ? "-5" : "-6");
        // Exactly one open record must sit on the user's own account of the kind: the user id plus
        // "-5" for a loan, or plus "-6" for a debt.
        List<LoanOwedItem> open = loans.getLoanOwedRecords(context, user.getUserId(), own, 0, 20, 0).blockingGet();
        assertEquals(1, open.size());
        assertEquals(person, open.get(0).getLoanOwed().getLenderOrBorrower());
        CategoryItem row = null;
        for (CategoryItem item : funds.getFundAccountList(context, user.getUserId()).blockingGet()) {
            // Each account row's name is compared with the account id; the last row that matches
            // is kept.
            row = own.equals(item.getName()) ? item : row;
        }
        assertEquals(type == 0 ? "借出" : "欠款", row.getCode());
        return detail;
    }

    private static String leftOn(LoanOwedDetailActivity detail) {
        TextView left = detail.findViewById(R.id.loan_owed_left_money);
        // An empty string is returned while the view is missing, so callers waiting on its length
        // or text keep waiting.
        return left == null ? "" : left.getText().toString();
    }

    /** Taps 收款/还款 in the detail's change dialog and types the money on the screen it opens. */
    private void receiveOrRepay(LoanOwedDetailActivity detail, String money) {
        detail.findViewById(R.id.change_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.receive_refund).performClick();
        ReceiveRefundMoneyActivity activity = screens.open(ReceiveRefundMoneyActivity.class, next(detail));
        // Both the money field and the type name must be present before typing, or the amount
        // could be set on a screen that is not yet loaded.
        idleUntil(() -> activity.findViewById(R.id.money) != null
                && ((TextView) activity.findViewById(R.id.account_type_name)).length() > 0);
        ((EditText) activity.findViewById(R.id.money)).setText(money);
        activity.findViewById(R.id.ok).performClick();
        idleUntil(activity::isFinishing);
    }

    private double cashBalance() {
        return funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet();
    }

    @Test
    public void loanPartlyReceivedBackThenSettled() throws Exception {
        LoanOwedDetailActivity detail = newLoan(0, "小王", 1000);
        // Lending 1000 from cash takes the cash balance from 0 to -1000.
        assertEquals(-1000, cashBalance(), 0.001);

        // more than is owed is refused; 300 received back into the cash account leaves 700
        detail.findViewById(R.id.change_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.receive_refund).performClick();
        ReceiveRefundMoneyActivity receive = screens.open(ReceiveRefundMoneyActivity.class, next(detail));
        idleUntil(() -> receive.findViewById(R.id.money) != null
                && ((TextView) receive.findViewById(R.id.account_type_name)).length() > 0);
        ((EditText) receive.findViewById(R.id.money)).setText("1200");
        receive.findViewById(R.id.ok).performClick();
        // 1200 is more than the 1000 still owed, so the save is refused with the toast and the
        // screen stays open.
        assertEquals("收款金额须小于等于剩余借出款", ShadowToast.getTextOfLatestToast());
        ((EditText) receive.findViewById(R.id.money)).setText("300");
        receive.findViewById(R.id.ok).performClick();
        idleUntil(receive::isFinishing);
        // 1000 − 300 = 700 is left, and cash moves from -1000 to -700.
        idleUntil(() -> "700.00".equals(leftOn(detail)));
        assertEquals(-700, cashBalance(), 0.001);

        detail.findViewById(R.id.close_account).performClick();
        EndLoanOwedActivity end = screens.open(EndLoanOwedActivity.class, next(detail));
        // Saving waits until the account spinner has items, so the settle screen has an account to
        // pay into.
        idleUntil(() -> ((android.widget.Spinner) end.findViewById(R.id.account_spinner)).getCount() > 0);
        ((EditText) end.findViewById(R.id.interest_input)).setText("20");
        end.findViewById(R.id.btn_save).performClick();
        idleUntil(end::isFinishing);
        assertEquals("结清成功", ShadowToast.getTextOfLatestToast());
        // Settling brings in the 700 still owed plus 20 interest: −700 + 700 + 20 = 20.
        assertEquals(20, cashBalance(), 0.001);
        // the settled tab of the account's record list shows all that came back: 1000 lent with 20 interest
        LoanOwedRecordActivity records = screens.open(LoanOwedRecordActivity.class,
                LoanOwedRecordActivity.newIntent(context, user.getUserId() + "-5"));
        android.support.v4.view.ViewPager pager = records.findViewById(R.id.pager);
        // Item 1 is the settled tab, and its page is read as the pager's second child once that
        // child exists.
        pager.setCurrentItem(1);
        idleUntil(() -> {
            android.view.ViewGroup list = pager.getChildCount() < 2 ? null : pager.getChildAt(1).findViewById(R.id.data_list);
            // Commas are stripped so grouped money compares equal; 1000 lent plus 20 interest
            // gives 1020.00.
            return list != null && list.getChildCount() == 1 && ((TextView) list.getChildAt(0)
                    .findViewById(R.id.money)).getText().toString().replace(",", "").equals("1020.00");
        });
    }

    @Test
    public void debtRepaidInPartLeavesTheRest() throws Exception {
        LoanOwedDetailActivity detail = newLoan(1, "老李", 500);
        // Borrowing 500 into cash raises the cash balance from 0 to 500.
        assertEquals(500, cashBalance(), 0.001);

        // 100 more borrowed into the cash account on the add-more screen; an empty amount refused
        detail.findViewById(R.id.change_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.additional).performClick();
        AdditionalLoanOwedActivity more = screens.open(AdditionalLoanOwedActivity.class, next(detail));
        idleUntil(() -> more.findViewById(R.id.money) != null
                && ((TextView) more.findViewById(R.id.account_type_name)).length() > 0);
        // Tapping ok with no amount typed is refused with a toast.
        more.findViewById(R.id.ok).performClick();
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        ((EditText) more.findViewById(R.id.money)).setText("100");
        more.findViewById(R.id.ok).performClick();
        idleUntil(more::isFinishing);
        assertEquals("追加欠款成功", ShadowToast.getTextOfLatestToast());
        // 500 + 100 = 600 is now owed, and cash rises to 600.
        idleUntil(() -> "-600.00".equals(leftOn(detail)));
        assertEquals(600, cashBalance(), 0.001);

        receiveOrRepay(detail, "200");
        idleUntil(() -> "-400.00".equals(leftOn(detail)));
        // Repaying 200 leaves 600 − 200 = 400 owed and takes cash down to 400.
        assertEquals(400, cashBalance(), 0.001);
    }

    /**
     * Expected interest on a loan with a due date, interest charged on what is left: 400 received
     * before the due date, 300 received late. Only the receipt before the due date changes the
     * principal for the interest up to the due date: 1000 * 10% * 182 / 365 + 600 * 10% * 183 /
     * 365 = 79.95. (The loan's date, rate and due date are set as the edit screen saves them, the
     * receipts as the receive screen saves them with their dates.)
     */
    @Test
    public void expectedInterestLeavesOutReceiptsAfterTheDueDate() throws Exception {
        newLoan(0, "小张", 1000);
        // The loan id is read from the open records of the user's "-5" account, where the loan
        // just added is the only one.
        String id = loans.getLoanOwedRecords(context, user.getUserId(), user.getUserId() + "-5", 0, 20, 0)
                .blockingGet().get(0).getLoanOwed().getLoanId();
        com.lormevio.accounting.db.LoanOwed loan = loans.getLoanOwedById(context, id).blockingGet().get();
        // GregorianCalendar counts months from 0, so month 0 is January and month 11 is December;
        // the first span runs 182 days through a leap-year February.
        loan.setLoanOwedDate(new java.util.GregorianCalendar(2024, 0, 1).getTime());
        loan.setRecoverOrRePayDate(new java.util.GregorianCalendar(2024, 11, 31).getTime());
        loan.setIsInterest(1);
        loan.setRate(0.1);
        loan.setInterestType(2);
        loans.modifyLoanOwed(context, loan, 0, null).blockingGet();
        // The two receipts are saved through the service with their own dates: the first before
        // the due date, the second after it.
        loans.generateChangeCharge(context, loan, cash, new java.util.GregorianCalendar(2024, 6, 1).getTime(), 400, 0, "").blockingGet();
        loans.generateChangeCharge(context, loan, cash, new java.util.GregorianCalendar(2025, 1, 1).getTime(), 300, 0, "").blockingGet();

        LoanOwedDetailActivity detail = screens.open(LoanOwedDetailActivity.class,
                LoanOwedDetailActivity.newIntent(context, id, 0));
        // Both receipts count toward what is left: 1000 − 400 − 300 = 300.
        idleUntil(() -> "300.00".equals(leftOn(detail)));
        TextView interest = detail.findViewById(R.id.total_interest);
        idleUntil(() -> interest.length() > 0);
        // Only the first receipt lowers the principal for the interest, since the second comes
        // after the due date.
        assertEquals("79.95", interest.getText().toString());
    }

    /** A loan saved at 12.25% a year keeps that rate when it is opened on the edit screen and saved again. */
    @Test
    public void twoDecimalRateSurvivesAnEdit() throws Exception {
        LoanOwedDetailActivity detail = newLoan(0, "小赵", 1000);
        String id = loans.getLoanOwedRecords(context, user.getUserId(), user.getUserId() + "-5", 0, 20, 0)
                .blockingGet().get(0).getLoanOwed().getLoanId();
        com.lormevio.accounting.db.LoanOwed loan = loans.getLoanOwedById(context, id).blockingGet().get();
        loan.setIsInterest(1);
        // The rate is stored as a fraction, 0.1225, and the edit screen shows it as a percentage.
        loan.setRate(0.1225);
        loans.modifyLoanOwed(context, loan, 0, null).blockingGet();

        detail.findViewById(R.id.edit_loan_owed).performClick();
        AddLoanOwedActivity edit = screens.open(AddLoanOwedActivity.class, next(detail));
        idleUntil(() -> edit.findViewById(R.id.rate) != null && ((TextView) edit.findViewById(R.id.rate)).length() > 0);
        // 0.1225 × 100 is shown with two decimals as 12.25.
        assertEquals("12.25", ((TextView) edit.findViewById(R.id.rate)).getText().toString());
        edit.findViewById(R.id.save_loan_owed).performClick();
        idleUntil(edit::isFinishing);
        // Saving the edit screen unchanged stores the same fraction again, within 1e-9.
        assertEquals(0.1225, loans.getLoanOwedById(context, id).blockingGet().get().getRate(), 1e-9);
    }

    @Test
    public void aLoansChangeRecordsLeaveOutAnotherLoansInterest() throws Exception {
        LoanOwedDetailActivity first = newLoan(0, "小王", 1000);
        first.findViewById(R.id.close_account).performClick();
        // The first loan is settled with 20 interest, so that interest record exists before the
        // second loan is added.
        EndLoanOwedActivity end = screens.open(EndLoanOwedActivity.class, next(first));
        idleUntil(() -> ((android.widget.Spinner) end.findViewById(R.id.account_spinner)).getCount() > 0);
        ((EditText) end.findViewById(R.id.interest_input)).setText("20");
        end.findViewById(R.id.btn_save).performClick();
        idleUntil(end::isFinishing);

        // the second loan has only its own record; the first loan's interest is not one of its changes
        LoanOwedDetailActivity second = newLoan(0, "小李", 500);
        TextView count = second.findViewById(R.id.change_count);
        idleUntil(() -> count.length() > 0);
        // The second loan has only its own record, so its count is 1.
        assertEquals("变更记录:1条", count.getText().toString());
    }
}
