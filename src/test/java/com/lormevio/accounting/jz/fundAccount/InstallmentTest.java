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
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A card's issued bill is split into three instalments with a fee per period: each period gets its
 * part of the principal and the fee, a month apart, and the card's detail lists every period; more
 * than the bill is not split.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallmentTest {

    private Context context;
    private FundAccount card;
    private Intent split;

    /** A card with an issued bill of 600 opened for instalments from the bill instalment list. */
    @Before
    public void issuedBillPicked() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        DataManager dm = DataManager.getInstance();
        card = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-3");
        CreditExtra extra = new CreditExtra();
        extra.setFundAccount(card);
        extra.setUserId(user.getUserId());
        extra.setQuota(10000);
        extra.setBillDate(5);
        extra.setPaymentDueDate(20);
        dm.getCreditExtraService().saveCreditExtra(context, extra, 0).blockingGet();
        extra = dm.getCreditExtraService().getCreditByFundId(context, card.getFundId()).blockingGet().get();

        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        UserBillType food = dm.getUserBillTypeService().queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(0);
        UserCharge spent = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), card, food.getBillId(), booksId);
        Calendar lastBill = Calendar.getInstance();
        lastBill.add(Calendar.DAY_OF_MONTH, -40);
        spent.setMoney(600);
        spent.setDate(lastBill.getTime());
        spent.setMemberCharges(Collections.singletonList(new MemberCharge(spent, new Member(user.getUserId() + "-0"), 600)));
        dm.getChargeRepository().addOrModifyChargeRecord(context, spent, false).blockingGet();

        try (ActivityController<InstallmentListActivity> controller = Robolectric.buildActivity(
                InstallmentListActivity.class, InstallmentListActivity.createIntent(context, extra, card)).setup()) {
            ListView bills = controller.get().findViewById(R.id.installment_list);
            FundTestSupport.idleUntil(() -> bills.getCount() > 0);
            bills.measure(0, 0);
            bills.layout(0, 0, 1080, 1920);
            bills.performItemClick(bills.getChildAt(0), 0, 0);
            split = shadowOf(controller.get()).getNextStartedActivity();
        }
    }

    @Test
    public void issuedBillSplitIntoThreePeriods() throws Exception {
        try (ActivityController<InstallmentActivity> controller = Robolectric.buildActivity(InstallmentActivity.class, split).setup()) {
            InstallmentActivity activity = controller.get();
            TextView applyDate = activity.findViewById(R.id.date);
            FundTestSupport.idleUntil(() -> applyDate.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
            assertEquals("600.00", ((EditText) activity.findViewById(R.id.money)).getText().toString());
            assertEquals("3", ((EditText) activity.findViewById(R.id.times)).getText().toString());
            ((EditText) activity.findViewById(R.id.poundage)).setText("10");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }

        List<UserCharge> principal = parts(context, card, "11");
        List<UserCharge> fees = parts(context, card, "12");
        assertEquals(3, principal.size());
        assertEquals(3, fees.size());
        Calendar month = Calendar.getInstance();
        month.setTime(principal.get(0).getDate());
        for (int i = 0; i < 3; i++) {
            assertEquals(200, principal.get(i).getMoney(), 0.001);
            assertEquals(10, fees.get(i).getMoney(), 0.001);
            assertEquals(DateUtils.formatDate(month.getTime(), "yyyy-MM"), DateUtils.formatDate(principal.get(i).getDate(), "yyyy-MM"));
            month.add(Calendar.MONTH, 1);
        }

        // The card's detail lists each period's principal and fee under its month.
        StringBuilder rows = new StringBuilder();
        try (ActivityController<CreditAccountDetailActivity> controller = Robolectric.buildActivity(CreditAccountDetailActivity.class,
                CreditAccountDetailActivity.newIntent(context, card.getFundId())).setup()) {
            ExpandableListView months = controller.get().findViewById(R.id.account_list);
            FundTestSupport.idleUntil(() -> months.getExpandableListAdapter() != null && months.getExpandableListAdapter().getGroupCount() > 0);
            FundAccountDetailAdapter adapter = (FundAccountDetailAdapter) months.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                final String monthKey = adapter.getMonthKey(g);
                months.expandGroup(g);
                FundTestSupport.idleUntil(() -> adapter.getChargesForMonth(monthKey) != null);
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    rows.append(texts(adapter.getChildView(g, c, false, null, months)));
                }
            }
        }
        for (String period : new String[]{"1/3期", "2/3期", "3/3期"}) {
            assertTrue(Pattern.compile("账单分期本金\\|-200\\.00\\|+\\d+月账单  \\|  " + period).matcher(rows).find());
        }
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
        assertTrue(parts(context, card, "11").isEmpty());
    }

    private static List<UserCharge> parts(Context context, FundAccount card, String billId) throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryBuilder().orderBy("cbilldate", true)
                .where().eq("ifunsid", card.getFundId()).and().eq("ibillid", billId).query();
    }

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
