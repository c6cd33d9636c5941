package com.lormevio.accounting.jz.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A reimbursement project is set up on its screen; two expenses paid in cash go into it and are
 * settled into the bank card with a small subsidy.
 */
@RunWith(RobolectricTestRunner.class)
public class ReimbursementTest {

    @Test
    public void twoExpensesOfAProjectSettled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String uid = user.getUserId();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();

        try (ActivityController<AddProjectActivity> controller = Robolectric.buildActivity(AddProjectActivity.class,
                AddProjectActivity.createIntent(context, null)).setup()) {
            AddProjectActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_name)).setText("上海出差");
            activity.findViewById(R.id.complete).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
            assertEquals("立项成功", ShadowToast.getTextOfLatestToast());
        }
        List<ExpenseProject> projects = DataManager.getInstance().getExpenseProjectService()
                .getUserExpenseProjects(context, uid).blockingGet();
        assertEquals(1, projects.size());
        ExpenseProject project = projects.get(0);
        assertEquals("上海出差", project.getpName());

        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(uid + "-1");
        // the first expense opens the project's detail; its add button takes the second, its
        // settle button opens the settle screen
        Intent detail = expenseOnScreen(ExpenseEditActivity.newProjectIntent(context, project), "300");
        Intent settle;
        try (ActivityController<ExpenseProjectDetailActivity> controller = Robolectric.buildActivity(
                ExpenseProjectDetailActivity.class, detail).setup()) {
            ExpenseProjectDetailActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.btn_add_record).performClick();
            expenseOnScreen(shadowOf(activity).getNextStartedActivity(), "120");
            assertEquals(-420, funds.getFundBalance(context, uid, cash.getFundId()).blockingGet(), 0.001);
            assertEquals(420, funds.getFundBalance(context, uid, uid + "-9").blockingGet(), 0.001);
            activity.findViewById(R.id.btn_settle).performClick();
            settle = shadowOf(activity).getNextStartedActivity();
        }

        // the reimbursement hub (the expense account's screen) shows what is still to be reimbursed
        try (ActivityController<ExpenseActivity> controller = Robolectric.buildActivity(ExpenseActivity.class).setup()) {
            ExpenseActivity activity = controller.get();
            for (int i = 0; i < 300 && (activity.findViewById(R.id.tv_expense) == null
                    || !((TextView) activity.findViewById(R.id.tv_expense)).getText().toString().endsWith("420.00")); i++) {
                idle();
            }
            assertEquals("累计待报销款: 420.00", ((TextView) activity.findViewById(R.id.tv_expense)).getText().toString());
        }

        // settled into the account the expenses were paid from, with a subsidy of 30
        try (ActivityController<ExpenseSettleActivity> controller = Robolectric.buildActivity(ExpenseSettleActivity.class,
                settle).setup()) {
            ExpenseSettleActivity activity = controller.get();
            for (int i = 0; i < 300 && !"现金".contentEquals(((TextView) activity.findViewById(R.id.tv_fund)).getText()); i++) {
                idle();
            }
            ((EditText) activity.findViewById(R.id.et_extra_money)).setText("30");
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
        }
        assertEquals(30, funds.getFundBalance(context, uid, cash.getFundId()).blockingGet(), 0.001);
        assertEquals(0, funds.getFundBalance(context, uid, uid + "-9").blockingGet(), 0.001);
        assertEquals(1, DataManager.getInstance().getExpenseProjectService().getExpenseProject(context, project.getPid())
                .blockingGet().get().getIend());
    }

    /** An expense without a project, settled alone with a subsidy: its detail shows the subsidy and what came back. */
    @Test
    public void singleExpenseSettledShowsItsSubsidy() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        Intent detail = expenseOnScreen(ExpenseEditActivity.newChargeIntent(context, null), "200");
        Intent settle;
        try (ActivityController<ExpenseChargeDetailActivity> controller = Robolectric.buildActivity(
                ExpenseChargeDetailActivity.class, detail).setup()) {
            ExpenseChargeDetailActivity activity = controller.get();
            for (int i = 0; i < 300 && !"领款结清".contentEquals(((TextView) activity.findViewById(R.id.btn_bottom)).getText()); i++) {
                idle();
            }
            activity.findViewById(R.id.btn_bottom).performClick();
            settle = shadowOf(activity).getNextStartedActivity();
        }
        try (ActivityController<ExpenseSettleActivity> controller = Robolectric.buildActivity(ExpenseSettleActivity.class,
                settle).setup()) {
            ExpenseSettleActivity activity = controller.get();
            for (int i = 0; i < 300 && !"现金".contentEquals(((TextView) activity.findViewById(R.id.tv_fund)).getText()); i++) {
                idle();
            }
            ((EditText) activity.findViewById(R.id.et_extra_money)).setText("15");
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
        }
        try (ActivityController<ExpenseChargeDetailActivity> controller = Robolectric.buildActivity(
                ExpenseChargeDetailActivity.class, detail).setup()) {
            ExpenseChargeDetailActivity activity = controller.get();
            for (int i = 0; i < 300 && !"已领款金额".contentEquals(((TextView) activity.findViewById(R.id.tv_head_name)).getText()); i++) {
                idle();
            }
            assertEquals("补贴金额", ((TextView) activity.findViewById(R.id.tv_extra_name)).getText().toString());
            assertEquals("215.00", ((TextView) activity.findViewById(R.id.tv_head_money)).getText().toString());
        }
    }

    /**
     * Types an expense on the add screen (no amount is refused first); answers the screen it opens
     * after saving.
     */
    private static Intent expenseOnScreen(Intent add, String money) {
        try (ActivityController<ExpenseEditActivity> controller = Robolectric.buildActivity(ExpenseEditActivity.class,
                add).setup()) {
            ExpenseEditActivity activity = controller.get();
            for (int i = 0; i < 300 && !"现金".contentEquals(((TextView) activity.findViewById(R.id.tv_fund)).getText()); i++) {
                idle();
            }
            activity.findViewById(R.id.btn_next).performClick();
            assertFalse(activity.isFinishing());
            ((EditText) activity.findViewById(R.id.et_money)).setText(money);
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
            return shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void idle() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
