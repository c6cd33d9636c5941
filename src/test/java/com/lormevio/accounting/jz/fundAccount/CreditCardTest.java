package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A credit card added from the assets tab's kind chooser (billed on the 5th, due on the 23rd):
 * its row counts the days to its next bill or due day; spending on it is typed on its record
 * screen, and its open bills ask for what each one owes, before and after a part repayment of
 * this month's bill from the bank card.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void cardAddedSpentOnAndRepaidInPart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the current user so the test starts from the one getCurrentUser gives after a
        // clear.
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUser().getUserId();
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        // The card is billed on the 5th and due on the 23rd. addCreditCard types a quota of 10000.
        FundTestSupport.addCreditCard(screens, tab, "招行信用卡", "5", "23");

        // the row counts the days from today to the day it names
        RecyclerView rows = tab.findViewById(R.id.account_list);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowTexts(rows, "招行信用卡").contains("日"));
        String shown = FundTestSupport.rowTexts(rows, "招行信用卡");
        // The row's texts are joined between bars, so the count is matched as one whole text, for
        // either the bill day or the due day.
        Matcher days = Pattern.compile("\\|距(账单|还款)日(\\d+)天\\|").matcher(shown);
        if (days.find()) {
            Calendar day = DateUtils.getTodayCalendar();
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(days.group(2)));
            // Today plus the shown count must land on the day of month the row names. For example,
            // on the 1st, 距账单日4天 gives 1 + 4 = 5.
            assertEquals(shown, "账单".equals(days.group(1)) ? 5 : 23, day.get(Calendar.DAY_OF_MONTH));
        } else {
            // On the bill or due day itself the row shows a 今天是 text instead of a count.
            assertTrue(shown, shown.contains("|今天是"));
        }

        // 600 spent forty days ago (an earlier bill) and 1768 today (this month's bill)
        CreditAccountDetailActivity detail = FundTestSupport.openRow(screens, tab, "招行信用卡", CreditAccountDetailActivity.class);
        // The record button is tapped only after the detail has loaded.
        FundTestSupport.idleUntil(() -> !FundTestSupport.shownText(detail, R.id.total_money).isEmpty());
        // Forty days is longer than any billing cycle, so the 600 always falls in an earlier bill
        // than today's 1768.
        Calendar fortyDaysAgo = DateUtils.getTodayCalendar();
        fortyDaysAgo.add(Calendar.DAY_OF_MONTH, -40);
        detail.findViewById(R.id.btn_account).performClick();
        FundTestSupport.typeSpend(screens, shadowOf(detail).getNextStartedActivity(), "600", fortyDaysAgo);
        detail.findViewById(R.id.btn_account).performClick();
        FundTestSupport.typeSpend(screens, shadowOf(detail).getNextStartedActivity(), "1768", DateUtils.getTodayCalendar());

        // 还款 lists both bills, newest first, and this month's is repaid in part from the bank card
        CreditBillListActivity bills = openBills(detail);
        ListView list = bills.findViewById(R.id.bill_list);
        // Two bills, newest first: this month's 1768, then the earlier 600.
        assertEquals(2, list.getCount());
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.bill_month)).getText().toString();
        // The title is the year and month, then the cycle's first and last day as MM.dd.
        assertTrue(title, title.matches("\\d{4}年\\d{2}月 \\(\\d{2}\\.\\d{2}-\\d{2}\\.\\d{2}\\)"));
        assertEquals("-1768.00", ((TextView) list.getChildAt(0).findViewById(R.id.bill_money)).getText().toString());
        assertEquals("-600.00", ((TextView) list.getChildAt(1).findViewById(R.id.bill_money)).getText().toString());
        CreditRefundActivity refund = openRefund(bills, 0);
        // The refund screen prefills what the bill owes in full.
        assertEquals("1768.00", ((EditText) refund.findViewById(R.id.money)).getText().toString());
        refund.findViewById(R.id.target_account).performClick();
        RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
        // The source account is picked from the chooser dialog; 储蓄卡 is the account with id userId
        // + "-2".
        FundTestSupport.rowWithText(accounts, "储蓄卡").performClick();
        ((EditText) refund.findViewById(R.id.money)).setText("1000");
        refund.findViewById(R.id.ok).performClick();
        FundTestSupport.idleUntil(refund::isFinishing);
        // Saving a repayment also closes the bill list, so the list is reopened below.
        assertTrue(bills.isFinishing());
        // The savings account pays the 1000, so its balance becomes -1000.
        assertEquals(-1000, DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, userId, userId + "-2").blockingGet(), 0.001);

        // 还款 again: what this month's bill still owes, and the earlier bill as it was
        bills = openBills(detail);
        list = bills.findViewById(R.id.bill_list);
        assertEquals(2, list.getCount());
        // 1768 - 1000 = 768 still owed on this month's bill, while the earlier 600 is untouched.
        assertEquals("-768.00", ((TextView) list.getChildAt(0).findViewById(R.id.bill_money)).getText().toString());
        assertEquals("-600.00", ((TextView) list.getChildAt(1).findViewById(R.id.bill_money)).getText().toString());
        assertEquals("768.00", ((EditText) openRefund(bills, 0).findViewById(R.id.money)).getText().toString());
        // what the card owes in all, on its detail
        FundTestSupport.idleUntil(() -> "-1368.00".equals(FundTestSupport.shownText(detail, R.id.total_money)));
        assertEquals("账户欠款", FundTestSupport.shownText(detail, R.id.total_desc));
    }

    private CreditBillListActivity openBills(CreditAccountDetailActivity detail) {
        detail.findViewById(R.id.btn_repay).performClick();
        // The repay button starts the bill list, which is opened from the intent it sent.
        CreditBillListActivity bills = screens.open(CreditBillListActivity.class, shadowOf(detail).getNextStartedActivity());
        ListView list = bills.findViewById(R.id.bill_list);
        // Waits for either rows or the empty hint. The layout call is needed before getChildAt can
        // return rows.
        FundTestSupport.idleUntil(() -> list.getCount() > 0 || bills.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE);
        FundTestSupport.layout(list);
        return bills;
    }

    private CreditRefundActivity openRefund(CreditBillListActivity bills, int position) {
        ListView list = bills.findViewById(R.id.bill_list);
        // performItemClick needs the row's child view; the position also serves as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        CreditRefundActivity refund = screens.open(CreditRefundActivity.class, shadowOf(bills).getNextStartedActivity());
        // A filled date means the refund screen has loaded its bill.
        FundTestSupport.idleUntil(() -> ((TextView) refund.findViewById(R.id.date)).length() > 0);
        return refund;
    }
}
