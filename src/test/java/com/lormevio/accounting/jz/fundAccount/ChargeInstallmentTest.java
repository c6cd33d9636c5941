/*
 * Robolectric tests for splitting a credit card record into instalments.
 * recordSplitIntoThreePeriods sets up the card's billing days, stores a 900 spend, picks it on the
 * instalment list and splits it with a fee of 5. It then checks the principal and fee records
 * stored under bill ids 35 and 36. Two of the other tests run it first and build on the records
 * and repayment it leaves behind. Waiting is done with FundTestSupport.idleUntil.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BatchManageAdapter;
import com.lormevio.accounting.data.InstallmentCharge;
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
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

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
import java.util.List;
import java.util.UUID;

/**
 * A record of a card's bill is picked on the transaction instalment list and split into three
 * periods: each period gets its part of the principal and the fee, and the record is linked to
 * the instalment.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeInstallmentTest {

    @Test
    public void recordSplitIntoThreePeriods() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        DataManager dm = DataManager.getInstance();
        // The user's default account with suffix "-3" serves as the credit card.
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-3");
        CreditExtra extra = new CreditExtra();
        extra.setFundAccount(card);
        extra.setUserId(user.getUserId());
        // The card's bill falls on the 5th and payment is due on the 20th.
        extra.setBillDate(5);
        extra.setPaymentDueDate(20);
        dm.getCreditExtraService().saveCreditExtra(context, extra, 0).blockingGet();
        // The saved extra is read back so the list screen gets the stored version.
        extra = dm.getCreditExtraService().getCreditByFundId(context, card.getFundId()).blockingGet().get();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // The spend uses the first bill type the query returns for the user's current book.
        UserBillType food = dm.getUserBillTypeService().queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(0);
        UserCharge spent = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), card, food.getBillId(), booksId);
        spent.setMoney(900);
        spent.setDate(new Date());
        // The whole 900 is assigned to the user's member with suffix "-0".
        spent.setMemberCharges(Collections.singletonList(new MemberCharge(spent, new Member(user.getUserId() + "-0"), 900)));
        dm.getChargeRepository().addOrModifyChargeRecord(context, spent, false).blockingGet();

        Intent split;
        try (ActivityController<ChargeInstallmentListActivity> controller = Robolectric.buildActivity(
                ChargeInstallmentListActivity.class, ChargeInstallmentListActivity.buildIntent(context, extra, card)).setup()) {
            RecyclerView rows = controller.get().findViewById(R.id.installment_list);
            // The list is only read once it holds more than three items.
            FundTestSupport.idleUntil(() -> rows.getAdapter().getItemCount() > 3);
            // Measuring and laying the list out makes it create its row views; until then it has
            // no children for rowWithText to search.
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            rowWithText(rows, "900.00").performClick();
            controller.get().findViewById(R.id.next_step).performClick();
            // The split screen is opened with the intent the list screen started, so it receives
            // the picked record.
            split = shadowOf(controller.get()).getNextStartedActivity();
        }
        try (ActivityController<ChargeInstallmentActivity> controller = Robolectric.buildActivity(
                ChargeInstallmentActivity.class, split).setup()) {
            ChargeInstallmentActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.poundage)).setText("5");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }

        // Principal periods are stored under bill id 35 and fee periods under bill id 36.
        List<UserCharge> principal = DBHelper.getInstance(context).getUserChargeDao().queryBuilder()
                .where().eq("ifunsid", card.getFundId()).and().eq("ibillid", "35").query();
        List<UserCharge> fees = DBHelper.getInstance(context).getUserChargeDao().queryBuilder()
                .where().eq("ifunsid", card.getFundId()).and().eq("ibillid", "36").query();
        assertEquals(3, principal.size());
        assertEquals(3, fees.size());
        // 900 over three periods is 300 each, and the first fee record carries 5.
        assertEquals(300, principal.get(0).getMoney(), 0.001);
        assertEquals(5, fees.get(0).getMoney(), 0.001);
        // The original spend is now linked to the instalment.
        assertTrue(dm.getInstallmentChargeService().hasChargeRelation(context, spent.getChargeId()).blockingGet());
    }

    /**
     * On the card's batch list after the split, 全选 selects every record but the split one (an
     * instalment, which can't be picked) and reads 取消全选; tapped again it clears the selection.
     */
    @Test
    public void selectAllOnTheBatchListClearsAgainBesideAnInstalment() throws Exception {
        // The split above supplies the card's records.
        recordSplitIntoThreePeriods();
        Context context = RuntimeEnvironment.getApplication();
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(JZApp.getCurrentUserId() + "-3");
        try (ActivityController<FundBatchManageActivity> controller = Robolectric.buildActivity(FundBatchManageActivity.class,
                FundBatchManageActivity.createIntent(context, "信用卡", card.getFundId())).setup()) {
            RecyclerView rows = controller.get().findViewById(R.id.batch_list);
            FundTestSupport.idleUntil(() -> rows.getAdapter().getItemCount() > 0);
            TextView selectAll = controller.get().findViewById(R.id.select_all);
            selectAll.performClick();
            assertEquals("取消全选", selectAll.getText().toString());
            // Six selected matches the three principal and three fee records, with the split 900
            // record left out.
            assertEquals(6, ((BatchManageAdapter) rows.getAdapter()).getSelectedIds().size());
            selectAll.performClick();
            assertEquals("全选", selectAll.getText().toString());
            assertTrue(((BatchManageAdapter) rows.getAdapter()).getSelectedIds().isEmpty());
        }
    }

    /** The split opened again as its record does (the stored repayment and its records), its fee cleared. */
    @Test
    public void feeClearedWhenTheSplitIsEdited() throws Exception {
        recordSplitIntoThreePeriods();
        Context context = RuntimeEnvironment.getApplication();
        String userId = JZApp.getCurrentUserId();
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(userId + "-3");
        CreditExtra extra = DataManager.getInstance().getCreditExtraService().getCreditByFundId(context, card.getFundId()).blockingGet().get();
        // The split above stored a single repayment, which is reopened here with its instalment
        // records.
        CreditRepayment stored = DBHelper.getInstance(context).getCreditRepaymentDao().queryForAll().get(0);
        List<InstallmentCharge> records = DataManager.getInstance().getInstallmentChargeService()
                .getInstallmentCharges(context, userId, card.getFundId(), stored.getRepaymentId()).blockingGet();
        try (ActivityController<ChargeInstallmentActivity> controller = Robolectric.buildActivity(ChargeInstallmentActivity.class,
                ChargeInstallmentActivity.createIntent(context, DateUtils.formatDate(stored.getRepaymentMonth(), "yyyy-MM"), card, extra,
                        stored, new ArrayList<>(records))).setup()) {
            ChargeInstallmentActivity activity = controller.get();
            EditText fee = activity.findViewById(R.id.poundage);
            // The stored fee of 5 is shown as 5.00 when the split is reopened.
            assertEquals("5.00", fee.getText().toString());
            fee.setText("");
            activity.findViewById(R.id.ok).performClick();
            // Saving asks for confirmation, and the dialog's 确定 button is clicked to go ahead.
            MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        // Only rows whose operatortype is not 2 are counted: the three principal periods remain.
        assertEquals(3, DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where().eq("ifunsid", card.getFundId())
                .and().eq("ibillid", "35").and().ne("operatortype", 2).countOf());
        // Every fee row is gone from that count once the fee is cleared.
        assertEquals(0, DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where().eq("ifunsid", card.getFundId())
                .and().eq("ibillid", "36").and().ne("operatortype", 2).countOf());
    }

    /** Opened with no records to split, the screen closes instead of reading a first record. */
    @Test
    public void noRecordsToSplitClosesTheScreen() throws Exception {
        // No repayment and an empty list of records are passed in, so there is nothing to split.
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(JZApp.getCurrentUserId() + "-3");
        CreditExtra extra = new CreditExtra();
        extra.setFundAccount(card);
        extra.setBillDate(5);
        extra.setPaymentDueDate(20);
        try (ActivityController<ChargeInstallmentActivity> controller = Robolectric.buildActivity(ChargeInstallmentActivity.class,
                ChargeInstallmentActivity.createIntent(context, "2025-01", card, extra, null, new ArrayList<InstallmentCharge>())).setup()) {
            // The screen is already finishing right after setup.
            assertTrue(controller.get().isFinishing());
        }
    }

    /**
     * Searches only the rows currently laid out and returns the first one with a view whose text
     * matches. Failing to find one raises an AssertionError, so the test fails with the missing
     * text in its message.
     */
    private static View rowWithText(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
