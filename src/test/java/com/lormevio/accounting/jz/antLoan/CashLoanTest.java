/*
 * One long Robolectric test that drives the loan screens in order, each step relying on what the
 * earlier steps saved. The assets tab, the loan account's detail screen and the user stay open
 * across steps and are read again after later screens finish, so their figures show the effect of
 * each save. Money is followed through the cash account: 6000 borrowed raises it to 6000, and a
 * repayment of 2000 principal plus 25 interest lowers it to 3975. The account detail, the
 * open-loan list and the loan's detail are then checked against those same numbers.
 */
package com.lormevio.accounting.jz.antLoan;

import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.idleUntil;
import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.WheelView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cash-loan account added from the kind chooser with its limit and repay day; money borrowed
 * from it into the cash account (more than the limit refused), then repaid in part from the
 * account's repay list: the account, the repay list and the loan's detail show the figures.
 */
@RunWith(RobolectricTestRunner.class)
public class CashLoanTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The application context, used for database and service lookups and for the detail intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountOpenedMoneyBorrowedAndRepaidInPart() throws Exception {
        JZApp.setCurrentUser(null);
        // The user read after clearing scopes the account query and the cash balance below; its id
        // must not be null, since getUserId is called on it.
        User user = JZApp.getCurrentUser();

        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddAntLoanAccountActivity add = screens.open(AddAntLoanAccountActivity.class,
                FundTestSupport.chooseKind(screens, tab, "蚂蚁借呗"));
        EditText name = add.findViewById(R.id.account_name);
        // The screen fills in a default name; saving waits until it is there so the form is not
        // sent with an empty name.
        idleUntil(() -> name.length() > 0);
        ((EditText) add.findViewById(R.id.ant_quota)).setText("20000");
        ((EditText) add.findViewById(R.id.ant_repay_date)).setText("10");
        add.findViewById(R.id.account_save).performClick();
        idleUntil(add::isFinishing);
        // The account just saved is found by user and parent "23"; queryForFirst gives null if
        // none matches, and getFundId below would then fail.
        FundAccount account = DBHelper.getInstance(context).getFundAccountDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).and().eq("cparent", "23").queryForFirst();

        // the account's row on the assets tab opens its detail, which shows the repay day
        AntLoanAccountDetailActivity detail = screens.open(AntLoanAccountDetailActivity.class,
                AntLoanAccountDetailActivity.newIntent(context, account.getFundId()));
        TextView repayDay = detail.findViewById(R.id.repay_day);
        idleUntil(() -> repayDay.length() > 0);
        // The repay day entered as 10 shows as "每月10日".
        assertEquals("每月10日", repayDay.getText().toString());

        detail.findViewById(R.id.borrow_money).performClick();
        AddAntLoanActivity borrow = screens.open(AddAntLoanActivity.class, next(detail));
        // The target account name loads asynchronously, and the form is filled only after it
        // appears.
        idleUntil(() -> ((TextView) borrow.findViewById(R.id.target_fund_name)).length() > 0);
        ((EditText) borrow.findViewById(R.id.loan_money)).setText("30000");
        ((EditText) borrow.findViewById(R.id.loan_rate)).setText("5");
        borrow.findViewById(R.id.save).performClick();
        // 30000 is over the 20000 limit, so saving is refused with a toast and the form stays open
        // for the next amount.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("最多可借"));
        ((EditText) borrow.findViewById(R.id.loan_money)).setText("6000");
        borrow.findViewById(R.id.save).performClick();
        idleUntil(borrow::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // The 6000 borrowed lands in the cash account.
        assertEquals(6000, cashBalance(user), 0.001);

        // 现金's detail (its row on the assets tab) lists the loan's 借呗借款, which opens the loan
        NormalAccountDetailActivity cashDetail = FundTestSupport.openRow(screens, tab, "现金", NormalAccountDetailActivity.class);
        AddAntLoanActivity taken = FundTestSupport.openRow(screens, cashDetail, "借呗借款", AddAntLoanActivity.class);
        EditText takenMoney = taken.findViewById(R.id.loan_money);
        // Waits for either outcome, so a screen that closed itself is caught by the next line
        // rather than by a timeout.
        idleUntil(() -> taken.isFinishing() || takenMoney.length() > 0);
        // The latest toast is the failure message, showing why the screen closed if it did.
        assertFalse(ShadowToast.getTextOfLatestToast(), taken.isFinishing());
        // The saved amount comes back as "6000", with no decimals.
        assertEquals("6000", takenMoney.getText().toString());

        // 记一笔: 信用卡 picked as the record's account, then left without saving
        AddRecordActivity record = screens.open(AddRecordActivity.class, null);
        TextView recordAccount = record.findViewById(R.id.account_type);
        // Waits until the account field names a real account, not either placeholder text.
        idleUntil(() -> recordAccount.length() > 0 && !"记账类型".equals(recordAccount.getText().toString())
                && !"选择账户".equals(recordAccount.getText().toString()));
        record.findViewById(R.id.account_type_layout).performClick();
        // The chooser dialog's fund_list is searched for the row reading 信用卡.
        FundTestSupport.rowWithText((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.fund_list), "信用卡")
                .performClick();
        assertEquals("信用卡", recordAccount.getText().toString());
        // Backing out finishes the record screen without saving, so no record changes the balances
        // checked later.
        record.onBackPressed();
        assertTrue(record.isFinishing());

        // 还款 lists the open loan with what is owed on it; tapping it opens the payment form
        detail.findViewById(R.id.repay_money).performClick();
        AntLoanOpenListActivity open = screens.open(AntLoanOpenListActivity.class, next(detail));
        RecyclerView loans = open.findViewById(R.id.list);
        // The list must settle at exactly one open loan, the 6000 borrowed.
        idleUntil(() -> loans.getChildCount() == 1);
        // The row shows what is owed, grouped the same way AppUtils formats 6000.
        assertEquals(AppUtils.formatMoneyGrouped(6000), ((TextView) loans.getChildAt(0).findViewById(R.id.money)).getText().toString());
        loans.getChildAt(0).performClick();
        AntLoanEarlyPayActivity pay = screens.open(AntLoanEarlyPayActivity.class, next(open));
        // Both the owed principal and the paying account load asynchronously, so both are waited
        // for.
        idleUntil(() -> pay.findViewById(R.id.left_capital_desc).getVisibility() == View.VISIBLE
                && ((TextView) pay.findViewById(R.id.pay_fund_name)).length() > 0);
        assertEquals("待还本金6000.00", ((TextView) pay.findViewById(R.id.left_capital_desc)).getText().toString());
        // the card is not offered for a repayment, so the form starts with the first account listed
        assertEquals("现金", ((TextView) pay.findViewById(R.id.pay_fund_name)).getText().toString());
        ((EditText) pay.findViewById(R.id.pay_capital)).setText("2000");
        ((EditText) pay.findViewById(R.id.pay_interest)).setText("25");
        // 还款时间 opens the time picker, its 确定 within the phone's screen; the time picked shows on the form
        pay.findViewById(R.id.pay_date_container).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // getGlobalVisibleRect is true only once some part of ok lies on screen, so the click
        // below hits a shown button.
        idleUntil(() -> picker.findViewById(R.id.ok).getGlobalVisibleRect(new Rect()));
        ((WheelView) picker.findViewById(R.id.wheel_hour)).setCurrentPos("00", false);
        ((WheelView) picker.findViewById(R.id.wheel_minute)).setCurrentPos("05", false);
        picker.findViewById(R.id.ok).performClick();
        // Today's date in yyyy-MM-dd followed by the picked 00:05.
        assertEquals(DateUtils.format(new Date(), "yyyy-MM-dd") + " 00:05",
                ((TextView) pay.findViewById(R.id.pay_date)).getText().toString());
        pay.findViewById(R.id.save).performClick();
        idleUntil(pay::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // Principal and interest both leave the cash account: 6000 − 2000 − 25 = 3975.
        assertEquals(3975, cashBalance(user), 0.001);
        // the account's detail: 4000 owed of the 20000 limit, 2000 repaid this month
        TextView owedOnAccount = detail.findViewById(R.id.total_owed_money);
        // The detail refreshes after the repayment: 6000 − 2000 = 4000 owed.
        idleUntil(() -> AppUtils.formatMoneyGrouped(4000).equals(owedOnAccount.getText().toString()));
        // The limit left is 20000 − 4000 = 16000.
        assertEquals(AppUtils.formatMoneyGrouped(16000), ((TextView) detail.findViewById(R.id.left_quota)).getText().toString());
        // This month's repayment counts principal only: 2000, not 2025.
        assertEquals(AppUtils.formatMoneyGrouped(2000), ((TextView) detail.findViewById(R.id.cur_month_repay_money)).getText().toString());

        // the loan's detail: 4000 owed, 2025 paid (2000 principal and 25 interest), each record named
        AntLoanDetailActivity loan = screens.open(AntLoanDetailActivity.class,
                AntLoanDetailActivity.newIntent(context, DBHelper.getInstance(context).getAntCashNowLoanDao()
                        .queryForAll().get(0).getLoanId()));
        RecyclerView records = loan.findViewById(R.id.content_list);
        idleUntil(() -> records.getChildCount() > 1);
        // What is owed shows negative: "-4000.00".
        assertEquals("-4000.00", ((TextView) loan.findViewById(R.id.ant_loan_current_loan)).getText().toString());
        // Total paid is principal plus interest: 2000 + 25 = 2025.
        assertEquals("2025.00", ((TextView) loan.findViewById(R.id.ant_loan_total_pay)).getText().toString());
        assertEquals("已还本金：2000.00", ((TextView) loan.findViewById(R.id.ant_loan_total_pay_capital)).getText().toString());
        assertEquals("已还利息：25.00", ((TextView) loan.findViewById(R.id.ant_loan_total_pay_rate)).getText().toString());
        assertEquals(account.getAccountName(), loan.getSupportActionBar().getTitle().toString());
        // Duration and pay type are read as two views and compared as one string joined by a
        // space.
        assertEquals("3个月 先息后本", ((TextView) loan.findViewById(R.id.ant_loan_duration)).getText() + " "
                + ((TextView) loan.findViewById(R.id.ant_loan_pay_type)).getText());
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = records.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Rows of view type 2 are the records; each is bound into a fresh holder, so rows not
            // laid out on screen are read too.
            if (rows.getItemViewType(i) == 2) {
                RecyclerView.ViewHolder row = rows.createViewHolder(records, 2);
                rows.onBindViewHolder(row, i);
                names.add(((TextView) row.itemView.findViewById(R.id.type_name)).getText().toString());
            }
        }
        // Records appear in this order: principal repaid, interest repaid, then the borrowing.
        assertEquals("[借呗还本金, 借呗利息还款, 借款]", names.toString());
    }

    /**
     * The cash account's id is the user id followed by "-1"; its balance comes from the fund
     * account service.
     */
    private double cashBalance(User user) {
        return DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, user.getUserId(), user.getUserId() + "-1").blockingGet();
    }
}
