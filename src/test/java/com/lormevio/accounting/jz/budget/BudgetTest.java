/*
 * Drives the budget screens under Robolectric: records are written straight into the data layer,
 * then activities are built and clicked, and the tests assert on the text they show. Work finishes
 * asynchronously, so each step that waits for data goes through waitFor or idle. Both helpers
 * sleep briefly and then drain the main looper. The first test must set user and booksId before it
 * calls record, because record reads both fields. The bill-type tests check what the type picker
 * passes on: the "all" marker to the budget form, or a comma-joined id list as its result.
 */
package com.lormevio.accounting.jz.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import adservice.AdServer;
import server.ApiServer;

/**
 * A month budget over all categories, added from the main screen's budget hint, and one on a
 * single category: the main screen shows at once what is left, or by how much it is overspent;
 * the budget screen shows what was spent and what is left of each.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the tests before record runs; record builds each charge's user, fund account and
     * member ids from this user's id.
     */
    private User user;
    /**
     * Only the first test assigns this, so record is only usable after that assignment.
     */
    private String booksId;

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void servers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void budgetsShowSpentAndLeftFromTheRecords() throws Exception {
        // Clears the current user before reading it back, so this test's user, books and records
        // come from getCurrentUser afresh.
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        booksId = user.getUserExtra().getAccountBook().getBooksId();
        List<UserBillType> types = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet();
        // Expenses: 300 on this type and 50 on the next, 350 in all. A 500 total budget leaves
        // 150, and a 200 budget on this type is overspent by 100.
        UserBillType food = types.get(0);
        record(food, 300);
        record(types.get(1), 50);

        MainActivity main = screens.open(MainActivity.class, null);
        TextView hint = (TextView) main.findViewById(R.id.budget_msg);
        // The hint reads 添加预算 once the main screen has loaded with no budget; clicking it before
        // then would not open the form.
        waitFor(() -> "添加预算".equals(hint.getText().toString()));
        hint.performClick();
        try (ActivityController<AddBudgetActivity> controller = Robolectric.buildActivity(AddBudgetActivity.class,
                shadowOf(main).getNextStartedActivity()).setup()) {
            AddBudgetActivity activity = controller.get();
            activity.findViewById(R.id.budget_save).performClick();
            // Saving with no amount shows this toast and leaves the form open.
            assertEquals("请输入预算金额", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            ((EditText) activity.findViewById(R.id.budget_money)).setText("500");
            activity.findViewById(R.id.budget_save).performClick();
            waitFor(activity::isFinishing);
            // waitFor returns quietly when it times out, so the finished state is asserted
            // separately.
            assertTrue(activity.isFinishing());
        }
        // The hint uses the total budget: 500 − (300 + 50) = 150.
        waitFor(() -> "剩余 150.00".equals(hint.getText().toString()));
        assertEquals("剩余 150.00", hint.getText().toString());
        // This intent carries the bill id, so the form saves a budget for that category.
        try (ActivityController<AddBudgetActivity> controller = Robolectric.buildActivity(AddBudgetActivity.class,
                AddBudgetActivity.getStartIntent(context, food.getBillId())).setup()) {
            AddBudgetActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.budget_money)).setText("200");
            activity.findViewById(R.id.budget_save).performClick();
            waitFor(activity::isFinishing);
            assertTrue(activity.isFinishing());
        }
        // With the category budget added, the hint switches to the overspend: 300 − 200 = 100.
        waitFor(() -> "超支100.00".equals(hint.getText().toString()));
        assertEquals("超支100.00", hint.getText().toString());

        // Now that budgets exist, the same hint opens the budget list instead of the form.
        hint.performClick();
        try (ActivityController<BudgetActivity> controller = Robolectric.buildActivity(BudgetActivity.class,
                shadowOf(main).getNextStartedActivity()).setup()) {
            BudgetActivity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.budget_list);
            // The screen loads budgets, then their spending, then their category names; it is
            // read once both rows show their names.
            Map<String, String[]> rows = new HashMap<>();
            // Waits at most 500 rounds, until two rows are on screen and the 200.00 row carries
            // the category name.
            for (int i = 0; i < 500 && !(rows.size() == 2 && rows.get("200.00") != null
                    && rows.get("200.00")[0].contains(food.getName())); i++) {
                idle();
                // The RecyclerView only creates row views during a measure and layout pass, so
                // each round lays it out at a fixed 1080×1920.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                // Cleared on every round, so a row from an earlier pass cannot satisfy the loop's
                // condition.
                rows.clear();
                for (int c = 0; c < list.getChildCount(); c++) {
                    View row = list.getChildAt(c);
                    // Rows are keyed by their budget amount. Each array holds name, spent, left
                    // label and left amount, in that order.
                    rows.put(text(row, R.id.budget_money), new String[]{text(row, R.id.budget_name),
                            text(row, R.id.budget_spent), text(row, R.id.budget_left_label), text(row, R.id.budget_left)});
                }
            }
            assertEquals(2, list.getChildCount());
            assertTrue(rows.get("500.00")[0].contains("总预算"));
            // The total budget's spent is the sum of both records: 300 + 50.
            assertEquals("350.00", rows.get("500.00")[1]);
            assertEquals("剩余", rows.get("500.00")[2]);
            assertEquals("150.00", rows.get("500.00")[3]);
            assertTrue(rows.get("200.00")[0] + " / " + food.getName(), rows.get("200.00")[0].contains(food.getName()));
            assertEquals("300.00", rows.get("200.00")[1]);
            // The label changes from 剩余 to 超支 once spending exceeds the budget. The amount stays
            // positive: 300 − 200 = 100.
            assertEquals("超支", rows.get("200.00")[2]);
            assertEquals("100.00", rows.get("200.00")[3]);
        }
    }

    @Test
    public void typesPickedForANewBudgetOpenTheBudgetForm() {
        try (ActivityController<SelectBillTypeActivity> controller = Robolectric.buildActivity(SelectBillTypeActivity.class,
                SelectBillTypeActivity.newIntent(context, null, false)).setup()) {
            SelectBillTypeActivity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.bill_type_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            activity.findViewById(R.id.fl_select_all).performClick();
            activity.findViewById(R.id.select_bill_ok).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(AddBudgetActivity.class.getName(), next.getComponent().getClassName());
            // Selecting every type passes the marker "all" to the form, not a list of ids.
            assertEquals("all", next.getStringExtra("PARAM_BILL_TYPES"));
        }
    }

    @Test
    public void typeUnselectedAfterAChangeWasLeftIsDropped() {
        user = JZApp.getCurrentUser();
        List<UserBillType> types = DataManager.getInstance().getUserBillTypeService().queryBillTypes(context,
                user.getUserId(), user.getUserExtra().getAccountBook().getBooksId(), 1).blockingGet();
        try (ActivityController<SelectBillTypeActivity> controller = Robolectric.buildActivity(SelectBillTypeActivity.class,
                SelectBillTypeActivity.newIntent(context, types.get(0).getBillId(), true)).setup()) {
            SelectBillTypeActivity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.bill_type_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            // every type, OK, then back out of the confirmation and unselect the first type
            activity.findViewById(R.id.fl_select_all).performClick();
            activity.findViewById(R.id.select_bill_ok).performClick();
            // Backs out of the confirmation dialog that OK raised, so the selection can still be
            // changed.
            ShadowDialog.getLatestDialog().onBackPressed();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // Position 0 is unselected. The expected result below assumes the list shows the types
            // in the same order the query returned them.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            activity.findViewById(R.id.select_bill_ok).performClick();
            // Confirms the second dialog through the view whose text is 确定.
            MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
            StringBuilder rest = new StringBuilder();
            // Builds the expected result: every id except the first, joined with commas and no
            // trailing separator.
            for (int i = 1; i < types.size(); i++) {
                rest.append(i > 1 ? "," : "").append(types.get(i).getBillId());
            }
            assertEquals(rest.toString(), shadowOf(activity).getResultIntent().getStringExtra(SelectBillTypeActivity.paramBillTypeList));
        }
    }

    @Test
    public void everyTypeTappedButOneLeavesSelectAllToSelectTheLast() {
        SelectBillTypeActivity activity = screens.open(SelectBillTypeActivity.class,
                SelectBillTypeActivity.newIntent(context, null, false));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.bill_type_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        // a new budget starts with none selected: every type but the last, then select all
        for (int i = 0; i < list.getAdapter().getItemCount() - 2; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        activity.findViewById(R.id.fl_select_all).performClick();
        activity.findViewById(R.id.select_bill_ok).performClick();
        // Pressing select all after the taps still yields "all" for the form.
        assertEquals("all", shadowOf(activity).getNextStartedActivity().getStringExtra("PARAM_BILL_TYPES"));
    }

    /**
     * Returns the text of the TextView with the given id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Saves one expense directly through the charge repository, bypassing any screen.
     */
    private void record(UserBillType billType, double money) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), billType.getBillId(), booksId);
        charge.setMoney(money);
        // Today's date places the record in the current month, the period the budgets cover.
        charge.setDate(new Date());
        List<MemberCharge> shares = new ArrayList<>();
        // One member takes the whole amount, so the member shares add up to the charge.
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), money));
        charge.setMemberCharges(shares);
        // blockingGet waits for the write, so later screens read the record.
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
    }

    /**
     * Gives up after 200 rounds (about 4 seconds of sleeping) without failing; callers assert the
     * state themselves.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    private static void idle() {
        try {
            // The sleep gives background threads time to post their results before the looper is
            // drained.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
        // Runs every task now queued on the main looper, including UI updates posted from
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
