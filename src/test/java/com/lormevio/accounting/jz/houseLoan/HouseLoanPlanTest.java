/*
 * Drives the house-loan screens under Robolectric and checks what they show against the repayment
 * plan and the fund balance. A loan is typed on the add screen and read back from the HouseLoan
 * table. Its detail screen, the assets tab row, the settle screen and the cancel-settle dialog are
 * then checked in turn. Each step waits for the previous screen to finish, or for a view's text to
 * change, before it reads anything; the assets tab and the detail stay open across steps so that
 * their views can be polled after later changes. A second test picks a repayment day and hands the
 * reminder editor's result back to the add screen. The two private helpers return -1 or null until
 * the views they read exist.
 */
package com.lormevio.accounting.jz.houseLoan;

import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.idleUntil;
import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A commercial house loan of 1,000,000 at 4.9% a year over the default 20 years, repaid in equal
 * instalments, added from the kind chooser with all of it still owed: its detail lists the
 * months of 6544.44 each still to pay. Settled in full and then un-settled on its detail, it is
 * owed again.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseLoanPlanTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The Robolectric application, passed to DBHelper and the services so they read the same
     * database that the screens write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void monthlyPlanFromAmountRateAndTerm() throws Exception {
        // Clearing the current user and then reading it back gives the test a current user before
        // any screen opens; the loan and its fund account are stored under that user.
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        FundTestSupport.AssetsTab assets = screens.open(FundTestSupport.AssetsTab.class, null);
        // The chooser on the assets tab yields the intent for the add screen. The assets tab
        // itself stays open, because its row memo is checked later.
        AddHouseLoanActivity add = screens.open(AddHouseLoanActivity.class, FundTestSupport.chooseKind(screens, assets, "房贷"));
        ((EditText) add.findViewById(R.id.account_name)).setText("幸福小区");
        ((EditText) add.findViewById(R.id.account_balance)).setText("1000000");
        ((EditText) add.findViewById(R.id.et_business_limit)).setText("1000000");
        ((EditText) add.findViewById(R.id.et_business_rate)).setText("4.9");
        ((EditText) add.findViewById(R.id.et_first_repayment_money)).setText("6544.44");
        // The balance and the business limit are both 1000000, so the loan starts with nothing
        // repaid.
        add.findViewById(R.id.account_add).performClick();
        idleUntil(add::isFinishing);
        // get(0) relies on the loan just saved being the only HouseLoan row.
        HouseLoan loan = DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0);
        String userId = loan.getUserid(), fundId = loan.getFundAccount().getFundId();

        // the detail (the account's row on the assets tab opens it): the plan starts this month
        // on the 1st, so its first month is repaid and the other 239 are owed
        HouseLoanDetailActivity detail = screens.open(HouseLoanDetailActivity.class,
                HouseLoanDetailActivity.createIntent(context, fundId));
        TextView owed = detail.findViewById(R.id.tv_principal_interest);
        idleUntil(() -> owed.getText().toString().startsWith("待还"));
        // The parts add up to the total: 997538.91 + 566582.25 = 1564121.16, which equals 239 ×
        // 6544.44.
        assertEquals("待还" + AppUtils.formatMoneyGrouped(239 * 6544.44) + "(本" + AppUtils.formatMoneyGrouped(997538.91)
                + "+息" + AppUtils.formatMoneyGrouped(566582.25) + ")", owed.getText().toString());
        assertEquals(AppUtils.formatMoneyGrouped(6544.44), ((TextView) detail.findViewById(R.id.tv_house_repayment_money)).getText().toString());
        ViewPager pages = detail.findViewById(R.id.vp_house_loan);
        // Twenty years are 240 monthly instalments; with the first one counted as repaid, the owed
        // page must bind 239 rows.
        idleUntil(() -> planRows(pages) == 239);

        // the assets tab's row: the 1,000,000 typed as still owed, so nothing repaid
        idleUntil(() -> repaidOnAssets(assets) != null);
        // Repaid is the typed balance minus the limit, 1000000 − 1000000, which shows as 0.00.
        assertEquals("已还金额0.00", repaidOnAssets(assets));

        // settled in full from the detail: the loan balance is gone and the loan is closed
        detail.findViewById(R.id.close_account).performClick();
        HouseLoanSettleActivity settle = screens.open(HouseLoanSettleActivity.class, next(detail));
        ((EditText) settle.findViewById(R.id.et_left_money)).setText("1000000");
        settle.findViewById(R.id.account_add).performClick();
        idleUntil(settle::isFinishing);
        // getIsSettle is read from a fresh query, not from the loan object read earlier, so it
        // reflects the save made by the settle screen.
        assertEquals(1, DBHelper.getInstance(context).getHouseLoanDao().queryForAll().get(0).getIsSettle());
        assertEquals(0, DataManager.getInstance().getFundAccountService().getFundBalance(context, userId, fundId).blockingGet(), 0.001);

        // the detail, back on its repaid page, undoes the settling: the loan is owed again
        idleUntil(() -> owed.getText().toString().startsWith("已还"));
        // The first month splits as interest 1000000 × 4.9% / 12 = 4083.33 and principal 6544.44 −
        // 4083.33 = 2461.11.
        assertEquals("已还" + AppUtils.formatMoneyGrouped(6544.44) + "(本" + AppUtils.formatMoneyGrouped(2461.11)
                + "+息" + AppUtils.formatMoneyGrouped(4083.33) + ")", owed.getText().toString());
        detail.findViewById(R.id.close_account).performClick();
        // A second tap on close_account, now that the loan is settled, opens a dialog whose
        // tv_cancel_settle undoes the settling.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_settle).performClick();
        idleUntil(() -> DataManager.getInstance().getHouseLoanService().getHouseLoanByFundId(context, fundId)
                .blockingGet().get().getIsSettle() == 0);
        // Cancelling the settlement restores the whole 1000000 as the fund's balance.
        assertEquals(1000000, DataManager.getInstance().getFundAccountService().getFundBalance(context, userId, fundId).blockingGet(), 0.001);
    }

    /** Repayment day 15 picked on the add screen, then the reminder switched on: it reminds on the 15th. */
    @Test
    public void newReminderFallsOnThePickedRepaymentDay() {
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        FundTestSupport.AssetsTab assets = screens.open(FundTestSupport.AssetsTab.class, null);
        AddHouseLoanActivity add = screens.open(AddHouseLoanActivity.class, FundTestSupport.chooseKind(screens, assets, "房贷"));
        ((EditText) add.findViewById(R.id.account_name)).setText("幸福小区");
        add.findViewById(R.id.tv_repay_time).performClick();
        // Tapping tv_repay_time shows the day picker, taken here as the latest dialog.
        com.lormevio.accounting.dialog.DayPickerDialog days = (com.lormevio.accounting.dialog.DayPickerDialog) ShadowDialog.getLatestDialog();
        days.selectDay(15, false);
        days.findViewById(R.id.ok).performClick();

        add.findViewById(R.id.account_remind_container).performClick();
        android.content.Intent editor = next(add);
        com.lormevio.accounting.jz.remind.AddRemindActivity remind = screens.open(com.lormevio.accounting.jz.remind.AddRemindActivity.class, editor);
        remind.findViewById(R.id.remind_save).performClick();
        // The test opened the reminder editor itself, so its result is handed to the add screen
        // through receiveResult, using the same intent the add screen started.
        org.robolectric.Shadows.shadowOf(add).receiveResult(editor, Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(remind).getResultIntent());
        // The day 15 picked earlier reaches the reminder text as the monthly day.
        assertEquals("每月15日 12:00", ((TextView) add.findViewById(R.id.account_remind_date)).getText().toString());
    }

    /** The rows of the plan's page of months still to pay. */
    private static int planRows(ViewPager pages) {
        // The pager has no pages before its adapter lays them out; returning -1 keeps a wait for
        // 239 from ending early.
        if (pages.getChildCount() == 0) {
            return -1;
        }
        // The first page holds the list of months still to pay, and its adapter count is the
        // number of plan rows.
        return ((RecyclerView) pages.getChildAt(0).findViewById(R.id.rv_house_repayment)).getAdapter().getItemCount();
    }

    /** The memo of the house loan's row on the assets tab, once shown (the rows as the list binds them). */
    private static String repaidOnAssets(Activity assets) {
        RecyclerView list = assets.findViewById(R.id.account_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            // A holder is created and bound for every position, rather than reading laid-out
            // children, so rows that are off screen are checked too.
            RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(i));
            rows.onBindViewHolder(row, i);
            TextView name = row.itemView.findViewById(R.id.account_name);
            TextView memo = row.itemView.findViewById(R.id.account_memo);
            // The name is null-checked because rows of other view types may lack it; an empty memo
            // counts as not yet shown.
            if (name != null && "幸福小区".contentEquals(name.getText()) && memo.length() > 0) {
                return memo.getText().toString();
            }
        }
        // null when the adapter is missing or no row matches, which keeps the caller's wait going.
        return null;
    }
}
