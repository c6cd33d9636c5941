/*
 * Builds a bill that has been repaid in full through the data services, then checks it on three
 * screens. Before each test, spendAndRepayInFull gives a fresh user's account ending in -3 a
 * credit setup billed on the 5th and due on the 20th. It then books a 500 expense on that account
 * and reads back the first monthly bill. Last, it saves a 500 repayment of that bill from the
 * account ending in -2. Each blockingGet finishes its step before the next starts, so the bill
 * month exists before the repayment names it.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * A card's bill and its repayment: a bill repaid in full no longer asks to be repaid and shows in
 * the repayment records, and deleting the repayment brings the debt back.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditBillTest {

    private Context context;
    private User user;
    private FundAccount card;
    /**
     * Replaced by the stored copy right after saving; the screens' intents are built from that
     * copy.
     */
    private CreditExtra extra;
    /**
     * Its id is the cid that deletedRepaymentBringsTheDebtBack uses to find the charge on the
     * card's side.
     */
    private CreditRepayment repayment;

    @Before
    public void spendAndRepayInFull() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        DataManager dm = DataManager.getInstance();
        // Accounts are looked up by user id plus a suffix; -2 is used below as the repayment's
        // source.
        card = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-3");
        extra = new CreditExtra();
        extra.setFundAccount(card);
        extra.setUserId(user.getUserId());
        extra.setBillDate(5);
        extra.setPaymentDueDate(20);
        dm.getCreditExtraService().saveCreditExtra(context, extra, 0).blockingGet();
        // Read back by fund id, so extra holds the record as the service stored it.
        extra = dm.getCreditExtraService().getCreditByFundId(context, card.getFundId()).blockingGet().get();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        UserBillType food = dm.getUserBillTypeService().queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(0);
        UserCharge spent = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), card, food.getBillId(), booksId);
        spent.setMoney(500);
        spent.setDate(new Date());
        // A single member share of the full 500, so the split adds up to the charge's money.
        spent.setMemberCharges(Collections.singletonList(new MemberCharge(spent, new Member(user.getUserId() + "-0"), 500)));
        dm.getChargeRepository().addOrModifyChargeRecord(context, spent, false).blockingGet();

        // The first bill's month string is parsed with the pattern yyyy-MM to name the month being
        // repaid.
        MonthTotalData bill = dm.getBillDataSource().getCreditMonthStatistics(context, extra, null).blockingGet().get(0);
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(user.getUserId());
        repayment.setCardId(card.getFundId());
        repayment.setRepaymentMonth(DateUtils.parseDate(bill.getMonth(), "yyyy-MM"));
        repayment.setRepaymentType("0");
        // 500 equals the expense, so the bill is repaid in full.
        repayment.setRepaymentMoney(500);
        FundAccount bank = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-2");
        // Money moves from bank (-2) to card, dated now.
        dm.getCreditChargeManager().saveRepayment(context, repayment, bank, card, new Date()).blockingGet();
    }

    @Test
    public void billRepaidInFullIsNotListedButRecorded() {
        try (ActivityController<CreditBillListActivity> controller = Robolectric.buildActivity(
                CreditBillListActivity.class, CreditBillListActivity.buildIntent(context, extra, card)).setup()) {
            View empty = controller.get().findViewById(R.id.empty_hint);
            // With nothing left to repay, the empty hint shows and the bill list is hidden.
            FundTestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, controller.get().findViewById(R.id.bill_list).getVisibility());
        }
        try (ActivityController<CreditRefundListActivity> controller = Robolectric.buildActivity(
                CreditRefundListActivity.class, CreditRefundListActivity.newIntent(context, extra, card)).setup()) {
            ExpandableListView records = controller.get().findViewById(R.id.refund_list);
            // The adapter is null until the records load; one group means the one repayment.
            FundTestSupport.idleUntil(() -> records.getExpandableListAdapter() != null
                    && records.getExpandableListAdapter().getGroupCount() == 1);
            // A null convert view makes the adapter build a new row for group 0.
            View row = records.getExpandableListAdapter().getGroupView(0, false, null, records);
            assertEquals("500.00", ((TextView) row.findViewById(R.id.bill_money)).getText().toString());
        }
    }

    @Test
    public void deletedRepaymentBringsTheDebtBack() throws Exception {
        // The charge tied to the repayment by cid, the one whose ibillid is 3, which the test
        // takes as the card's side.
        UserCharge cardSide = DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("cid", repayment.getRepaymentId()).and().eq("ibillid", "3").queryForFirst();
        try (ActivityController<CreditRefundActivity> controller = Robolectric.buildActivity(CreditRefundActivity.class,
                CreditRefundActivity.createIntent(context, null, card, cardSide.getChargeId())).setup()) {
            CreditRefundActivity activity = controller.get();
            // Waits until the record has loaded: delete is shown and the amount is filled in.
            FundTestSupport.idleUntil(() -> activity.findViewById(R.id.delete).getVisibility() == View.VISIBLE
                    && ((TextView) activity.findViewById(R.id.money)).length() > 0);
            activity.findViewById(R.id.delete).performClick();
            ArrayList<View> ok = new ArrayList<>();
            // findViewsWithText also matches substrings, ignoring case, so the loop below clicks
            // only views whose text is exactly 确定.
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
            for (View button : ok) {
                if ("确定".contentEquals(((TextView) button).getText())) {
                    button.performClick();
                }
            }
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        // After the deletion the card owes the 500 again, and the bank account is back at 0, so
        // both sides of the repayment are gone.
        assertEquals(-500, DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, user.getUserId(), card.getFundId()).blockingGet(), 0.001);
        assertEquals(0, DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, user.getUserId(), user.getUserId() + "-2").blockingGet(), 0.001);
    }
}
