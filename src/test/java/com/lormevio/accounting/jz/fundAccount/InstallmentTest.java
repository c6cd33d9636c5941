/*
 * Runs the credit card's bill instalment from end to end. The @Before step adds the card on the
 * assets tab, types a 600 spend on its record screen, picks the first issued bill, and keeps the
 * intent the bill list starts in split. Each test builds InstallmentActivity from that intent,
 * saves or fails to save, and reads the parts back from the charge table with parts, ordered by
 * date. texts flattens a view tree into '|'-separated text, so the card detail's rows and the
 * error dialog can be matched as a single string.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.util.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A card added from the assets tab has an issued bill of 600, typed on its record screen, split
 * into three instalments with a fee per period: each period gets its part of the principal and the
 * fee, a month apart, and the card's detail lists every period; more than the bill is not split.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallmentTest {

    @Rule
    public final Screens screens = new Screens();

    private Context context;
    private FundTestSupport.AssetsTab tab;
    private FundAccount card;
    private Intent split;

    /** The card's bill of forty days ago picked on the bill instalment list its detail's 分期 opens. */
    @Before
    public void issuedBillPicked() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        tab = screens.open(FundTestSupport.AssetsTab.class, null);
        FundTestSupport.addCreditCard(screens, tab, "招行信用卡", "5", "20");
        // The stored card is looked up by the name typed when adding it.
        card = DBHelper.getInstance(context).getFundAccountDao().queryBuilder().where().eq("cacctname", "招行信用卡").queryForFirst();
        CreditAccountDetailActivity detail = FundTestSupport.openRow(screens, tab, "招行信用卡", CreditAccountDetailActivity.class);
        // The detail's total fills in later; its buttons are used only once it shows text.
        FundTestSupport.idleUntil(() -> !FundTestSupport.shownText(detail, R.id.total_money).isEmpty());
        Calendar lastBill = DateUtils.getTodayCalendar();
        // Forty days back always falls in an earlier calendar month than today, since no month has
        // more than 31 days.
        lastBill.add(Calendar.DAY_OF_MONTH, -40);
        detail.findViewById(R.id.btn_account).performClick();
        FundTestSupport.typeSpend(screens, shadowOf(detail).getNextStartedActivity(), "600", lastBill);

        detail.findViewById(R.id.btn_period).performClick();
        // The bill_installment entry of the dialog opened by 分期 opens the list of issued bills.
        ShadowDialog.getLatestDialog().findViewById(R.id.bill_installment).performClick();
        InstallmentListActivity bills = screens.open(InstallmentListActivity.class, shadowOf(detail).getNextStartedActivity());
        ListView list = bills.findViewById(R.id.installment_list);
        FundTestSupport.idleUntil(() -> list.getCount() > 0);
        // The list's children exist only after layout; the click passes child 0, the first bill.
        FundTestSupport.layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        split = shadowOf(bills).getNextStartedActivity();
    }

    @Test
    public void issuedBillSplitIntoThreePeriods() throws Exception {
        try (ActivityController<InstallmentActivity> controller = Robolectric.buildActivity(InstallmentActivity.class, split).setup()) {
            InstallmentActivity activity = controller.get();
            TextView applyDate = activity.findViewById(R.id.date);
            // The date field fills in later, so a yyyy-MM-dd date shows the screen has loaded the
            // bill.
            FundTestSupport.idleUntil(() -> applyDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
            // The form starts with the bill's 600.00 and 3 periods, so only the fee needs typing.
            assertEquals("600.00", ((EditText) activity.findViewById(R.id.money)).getText().toString());
            assertEquals("3", ((EditText) activity.findViewById(R.id.times)).getText().toString());
            ((EditText) activity.findViewById(R.id.poundage)).setText("10");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }

        // Records under bill ids "11" and "12" are kept in principal and fees; parts orders them
        // by date, so index i is period i + 1.
        List<UserCharge> principal = parts(context, card, "11");
        List<UserCharge> fees = parts(context, card, "12");
        assertEquals(3, principal.size());
        assertEquals(3, fees.size());
        Calendar month = Calendar.getInstance();
        month.setTime(principal.get(0).getDate());
        for (int i = 0; i < 3; i++) {
            // 600 / 3 = 200 of principal in each period, with the full fee of 10 in every one.
            assertEquals(200, principal.get(i).getMoney(), 0.001);
            assertEquals(10, fees.get(i).getMoney(), 0.001);
            assertEquals(DateUtils.formatDate(month.getTime(), "yyyy-MM"), DateUtils.formatDate(principal.get(i).getDate(), "yyyy-MM"));
            // Each period falls in the month after the previous one, starting from the first
            // part's month.
            month.add(Calendar.MONTH, 1);
        }

        // The card's detail (its row on the assets tab) lists each period's principal and fee under its month.
        ExpandableListView months = FundTestSupport.openRow(screens, tab, "招行信用卡", CreditAccountDetailActivity.class)
                .findViewById(R.id.account_list);
        FundTestSupport.idleUntil(() -> months.getExpandableListAdapter() != null && months.getExpandableListAdapter().getGroupCount() > 0);
        FundAccountDetailAdapter adapter = (FundAccountDetailAdapter) months.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each month is expanded and its charges awaited one by one before the rows are built
            // below.
            final String monthKey = adapter.getMonthKey(g);
            months.expandGroup(g);
            FundTestSupport.idleUntil(() -> adapter.getChargesForMonth(monthKey) != null);
        }
        FundTestSupport.idleUntil(() -> {
            StringBuilder rows = new StringBuilder();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    rows.append(texts(adapter.getChildView(g, c, false, null, months)));
                }
            }
            for (String period : new String[]{"1/3期", "2/3期", "3/3期"}) {
                // The pattern takes 账单分期本金, then -200.00, then one or more separators and the
                // month label with the period. Each of the three periods must therefore show a
                // principal row of -200.00.
                if (!Pattern.compile("账单分期本金\\|-200\\.00\\|+\\d+月账单  \\|  " + period).matcher(rows).find()) {
                    return false;
                }
            }
            return true;
        });
        // The newest month holds the last period alone, on one day: the day row's total is the month header's
        // (the principal moves no money in or out of the card, the fee is spent).
        String header = ((TextView) adapter.getGroupView(0, true, null, months).findViewById(R.id.total_money)).getText().toString();
        assertEquals("-10.00", header);
        // The first day row of that month shows the same -10.00 as the header.
        assertEquals(header, ((TextView) adapter.getChildView(0, 0, false, null, months).findViewById(R.id.money)).getText().toString());
    }

    @Test
    public void moreThanTheBillIsNotSplit() throws Exception {
        try (ActivityController<InstallmentActivity> controller = Robolectric.buildActivity(InstallmentActivity.class, split).setup()) {
            InstallmentActivity activity = controller.get();
            TextView applyDate = activity.findViewById(R.id.date);
            FundTestSupport.idleUntil(() -> applyDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
            ((EditText) activity.findViewById(R.id.money)).setText("700");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("分期金额须≤600.00"));
            assertFalse(activity.isFinishing());
        }
        // No principal part exists after the refusal.
        assertTrue(parts(context, card, "11").isEmpty());
    }

    @Test
    public void feeClearedWhenTheSplitIsEdited() throws Exception {
        try (ActivityController<InstallmentActivity> controller = Robolectric.buildActivity(InstallmentActivity.class, split).setup()) {
            InstallmentActivity activity = controller.get();
            TextView applyDate = activity.findViewById(R.id.date);
            FundTestSupport.idleUntil(() -> applyDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
            ((EditText) activity.findViewById(R.id.poundage)).setText("10");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }

        // The split opened again as its record does (no month data, the stored repayment), its fee cleared.
        CreditRepayment stored = DBHelper.getInstance(context).getCreditRepaymentDao().queryForAll().get(0);
        try (ActivityController<InstallmentActivity> controller = Robolectric.buildActivity(InstallmentActivity.class,
                InstallmentActivity.createIntent(context, null, card, stored)).setup()) {
            InstallmentActivity activity = controller.get();
            EditText fee = activity.findViewById(R.id.poundage);
            // The stored fee shows as 10.00 once loaded; clearing it leaves the fee field empty.
            FundTestSupport.idleUntil(() -> "10.00".equals(fee.getText().toString()));
            fee.setText("");
            activity.findViewById(R.id.ok).performClick();
            // Saving the edited split asks for confirmation; 确定 is found in the dialog's text and
            // tapped.
            MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        // Records with operatortype 2 are left out of both counts: the three principal parts stay,
        // and the fee parts drop to none.
        assertEquals(3, DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where().eq("ifunsid", card.getFundId())
                .and().eq("ibillid", "11").and().ne("operatortype", 2).countOf());
        assertEquals(0, DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where().eq("ifunsid", card.getFundId())
                .and().eq("ibillid", "12").and().ne("operatortype", 2).countOf());
    }

    /**
     * Returns the parts with one bill id on the card, oldest bill date first.
     */
    private static List<UserCharge> parts(Context context, FundAccount card, String billId) throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryBuilder().orderBy("cbilldate", true)
                .where().eq("ifunsid", card.getFundId()).and().eq("ibillid", billId).query();
    }

    /**
     * A TextView, EditText included, gives its text followed by '|'; a group gives its children's
     * texts in order, and any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
