package com.lormevio.accounting.jz.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reimbursement hub opened from the assets tab's kind chooser (报销): a project is set up from
 * its project management; two expenses paid in cash go into it and are settled into the cash
 * account with a small subsidy; the hub's pages follow, and the project's detail shows the subsidy.
 */
@RunWith(RobolectricTestRunner.class)
public class ReimbursementTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void twoExpensesOfAProjectSettled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String uid = user.getUserId();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        ExpenseActivity hub = screens.open(ExpenseActivity.class, FundTestSupport.chooseKind(screens, tab, "报销"));

        // 项目管理, its add row, a project named 上海出差
        hub.findViewById(R.id.expense_project).performClick();
        EPManageActivity manage = screens.open(EPManageActivity.class, shadowOf(hub).getNextStartedActivity());
        RecyclerView projectRows = manage.findViewById(R.id.rv_project);
        for (int i = 0; i < 100 && projectRows.getChildCount() == 0; i++) {
            idle();
            projectRows.measure(0, 0);
            projectRows.layout(0, 0, 1080, 1920);
        }
        projectRows.getChildAt(projectRows.getChildCount() - 1).performClick();
        AddProjectActivity add = screens.open(AddProjectActivity.class, shadowOf(manage).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.et_name)).setText("上海出差");
        add.findViewById(R.id.complete).performClick();
        for (int i = 0; i < 100 && !add.isFinishing(); i++) {
            idle();
        }
        assertEquals("立项成功", ShadowToast.getTextOfLatestToast());
        List<ExpenseProject> projects = DataManager.getInstance().getExpenseProjectService()
                .getUserExpenseProjects(context, uid).blockingGet();
        assertEquals(1, projects.size());
        ExpenseProject project = projects.get(0);

        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(uid + "-1");
        // the hub's 记一笔报销 with the project picked opens the project's detail; its add button
        // takes the second expense, its settle button opens the settle screen
        hub.findViewById(R.id.expense_add).performClick();
        Intent detail = expenseOnScreen(shadowOf(hub).getNextStartedActivity(), "300", "上海出差");
        Intent settle;
        try (ActivityController<ExpenseProjectDetailActivity> controller = Robolectric.buildActivity(
                ExpenseProjectDetailActivity.class, detail).setup()) {
            ExpenseProjectDetailActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.btn_add_record).performClick();
            expenseOnScreen(shadowOf(activity).getNextStartedActivity(), "120", null);
            assertEquals(-420, funds.getFundBalance(context, uid, cash.getFundId()).blockingGet(), 0.001);
            assertEquals(420, funds.getFundBalance(context, uid, uid + "-9").blockingGet(), 0.001);
            activity.findViewById(R.id.btn_settle).performClick();
            settle = shadowOf(activity).getNextStartedActivity();
        }
        // the list of projects to be reimbursed shows it, and is empty once it is settled
        RecyclerView openProjects = screens.open(ExpenseListActivity.class,
                ExpenseListActivity.createIntent(context, false, true)).findViewById(R.id.rv_expense_charge);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(openProjects, "上海出差") != null);

        // the hub's page of what is to be reimbursed
        View toReimburse = page(hub, false);
        for (int i = 0; i < 300 && !FundTestSupport.texts(toReimburse).contains("|累计待报销款: 420.00|"); i++) {
            idle();
        }
        assertTrue(FundTestSupport.texts(toReimburse).contains("|累计待报销款: 420.00|"));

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
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(openProjects, "上海出差") == null);

        // nothing is left to reimburse; what came back is 450, 30 of it the subsidy
        View reimbursed = page(hub, true);
        for (int i = 0; i < 300 && !FundTestSupport.texts(reimbursed).contains("|累计领款: 450.00|"); i++) {
            idle();
        }
        String shown = FundTestSupport.texts(toReimburse);
        assertTrue(shown, toReimburse.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE && !shown.contains("累计待报销款"));
        shown = FundTestSupport.texts(reimbursed);
        assertTrue(shown, shown.contains("|累计领款: 450.00|") && shown.contains("|报销损益: +30.00|"));

        // the project's detail: 450 came back, 30 of it the subsidy, which has its row
        ExpenseProjectDetailActivity settledProject = screens.open(ExpenseProjectDetailActivity.class, detail);
        RecyclerView flows = settledProject.findViewById(R.id.rv_p_flow);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(flows, "已领款金额") != null);
        View head = FundTestSupport.rowWithText(flows, "已领款金额");
        assertEquals("450.00", ((TextView) head.findViewById(R.id.head_money)).getText().toString());
        assertEquals("30.00", ((TextView) head.findViewById(R.id.center_money)).getText().toString());
        View subsidy = FundTestSupport.rowWithText(flows, "补贴-全项目");
        assertTrue(FundTestSupport.texts(flows), subsidy != null && FundTestSupport.texts(subsidy).contains("|+30.00|"));

        // the subsidy's row opens the settlement read-only: the project and the subsidy of 30
        subsidy.performClick();
        projectSettlementShown(screens.open(ExpenseSettleActivity.class, shadowOf(settledProject).getNextStartedActivity()));

        // 现金's detail (its row on the assets tab): the month lists the expenses, what came back and the subsidy
        NormalAccountDetailActivity cashDetail = FundTestSupport.openRow(screens, tab, "现金", NormalAccountDetailActivity.class);
        ExpandableListView months = cashDetail.findViewById(R.id.account_list);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(months, "补贴-全项目") != null
                || "读取失败".equals(ShadowToast.getTextOfLatestToast()));
        shown = FundTestSupport.texts(months);
        assertFalse(shown, "读取失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown, shown.contains("|报销-早餐|-300.00|上海出差|") && shown.contains("|报销结算-早餐|+300.00|上海出差|"));
        // its subsidy row opens the same settlement
        projectSettlementShown(FundTestSupport.openRow(screens, cashDetail, "补贴-全项目", ExpenseSettleActivity.class));
    }

    /** The project's settlement, read-only: it stays open with the project and the subsidy of 30. */
    private static void projectSettlementShown(ExpenseSettleActivity settled) {
        TextView settledName = settled.findViewById(R.id.tv_money);
        for (int i = 0; i < 300 && !settled.isFinishing() && !"上海出差".contentEquals(settledName.getText()); i++) {
            idle();
        }
        assertFalse(ShadowToast.getTextOfLatestToast(), settled.isFinishing());
        assertEquals("上海出差", settledName.getText().toString());
        assertEquals("30.00", ((TextView) settled.findViewById(R.id.tv_extra_money)).getText().toString());
    }

    /** The hub's page of expenses to be reimbursed, or of those reimbursed. */
    private static View page(ExpenseActivity hub, boolean done) {
        for (Fragment fragment : hub.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseExpenseFragment && fragment.getArguments().getBoolean("param_done") == done) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page");
    }

    /**
     * An expense without a project, settled alone with a subsidy: its detail shows the subsidy and
     * what came back, and the list of expenses to be reimbursed is left empty.
     */
    @Test
    public void singleExpenseSettledShowsItsSubsidy() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        Intent detail = expenseOnScreen(ExpenseEditActivity.newChargeIntent(context, null), "200", null);
        RecyclerView openCharges = screens.open(ExpenseListActivity.class,
                ExpenseListActivity.createIntent(context, false, false)).findViewById(R.id.rv_expense_charge);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(openCharges, "早餐") != null);
        Intent settle;
        try (ActivityController<ExpenseChargeDetailActivity> controller = Robolectric.buildActivity(
                ExpenseChargeDetailActivity.class, detail).setup()) {
            ExpenseChargeDetailActivity activity = controller.get();
            detailShown(activity);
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
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(openCharges, "早餐") == null);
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

    /** The expense detail, handed another expense while it is open, shows that one. */
    @Test
    public void openExpenseDetailShowsTheExpenseHandedIn() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        Intent first = expenseOnScreen(ExpenseEditActivity.newChargeIntent(context, null), "200", null);
        Intent second = expenseOnScreen(ExpenseEditActivity.newChargeIntent(context, null), "80", null);
        try (ActivityController<ExpenseChargeDetailActivity> controller = Robolectric.buildActivity(
                ExpenseChargeDetailActivity.class, first).setup()) {
            TextView money = controller.get().findViewById(R.id.tv_head_money);
            for (int i = 0; i < 300 && !"200.00".contentEquals(money.getText()); i++) {
                idle();
            }
            controller.newIntent(second);
            for (int i = 0; i < 300 && !"80.00".contentEquals(money.getText()); i++) {
                idle();
            }
            assertEquals("80.00", money.getText().toString());
        }
    }

    /**
     * An expense's edit screen given a photo that cannot be copied (the file is gone), saved twice:
     * the expense keeps one image record for the one photo.
     */
    @Test
    public void photoSavedAgainAfterItsCopyFailedIsRecordedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        Intent detail = expenseOnScreen(ExpenseEditActivity.newChargeIntent(context, null), "200", null);
        Intent edit = editScreenOf(detail);
        String chargeId = detail.getStringExtra(ExpenseChargeDetailActivity.EXTRA_CHARGE_ID);
        try (ActivityController<ExpenseEditActivity> controller = Robolectric.buildActivity(ExpenseEditActivity.class,
                edit).setup()) {
            ExpenseEditActivity activity = controller.get();
            idle();
            // as on a phone, a file that is gone decodes to no picture
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            ArrayList<String> picked = new ArrayList<>();
            picked.add(new File(context.getCacheDir(), "gone.jpg").getPath());
            photosPicked(activity, picked);
            // the first save keeps the expense and tells the photo failed; it is pressed again
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !("保存图片出错了!".equals(ShadowToast.getTextOfLatestToast())
                    && DataManager.getInstance().getUserImagesService().getChargeImages(context, chargeId)
                    .blockingGet().size() == 1); i++) {
                idle();
            }
            idle();
            activity.findViewById(R.id.btn_next).performClick();
            // the expense's detail shows the one photo and the add button
            ExpenseChargeDetailActivity shown = screens.open(ExpenseChargeDetailActivity.class, detail);
            detailShown(shown);
            assertEquals(2, ((RecyclerView) shown.findViewById(R.id.rv_images)).getAdapter().getItemCount());
        }
    }

    /**
     * An expense typed with two photos, edited and its first photo removed, then saved: its detail
     * shows the second photo alone, and one image record is left live, the second photo's.
     */
    @Test
    public void firstOfTwoPhotosRemovedOnEditLeavesTheSecond() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        ArrayList<String> picked = new ArrayList<>();
        for (String name : new String[]{"first.png", "second.png"}) {
            File photo = new File(context.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(photo.getPath());
        }
        Intent detail;
        try (ActivityController<ExpenseEditActivity> controller = Robolectric.buildActivity(ExpenseEditActivity.class,
                ExpenseEditActivity.newChargeIntent(context, null)).setup()) {
            ExpenseEditActivity activity = controller.get();
            for (int i = 0; i < 300 && !"现金".contentEquals(((TextView) activity.findViewById(R.id.tv_fund)).getText()); i++) {
                idle();
            }
            ((EditText) activity.findViewById(R.id.et_money)).setText("200");
            photosPicked(activity, picked);
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                idle();
            }
            detail = shadowOf(activity).getNextStartedActivity();
        }
        String chargeId = detail.getStringExtra(ExpenseChargeDetailActivity.EXTRA_CHARGE_ID);
        String second = DataManager.getInstance().getUserImagesService().getChargeImages(context, chargeId)
                .blockingGet().get(1).getImageUrl();
        Intent edit = editScreenOf(detail);
        try (ActivityController<ExpenseEditActivity> controller = Robolectric.buildActivity(ExpenseEditActivity.class,
                edit).setup()) {
            ExpenseEditActivity activity = controller.get();
            for (int i = 0; i < 300 && activity.findViewById(R.id.p2).getVisibility() != View.VISIBLE; i++) {
                idle();
            }
            activity.findViewById(R.id.del1).performClick();
            activity.findViewById(R.id.btn_next).performClick();
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
        }
        // the detail shows the one photo and the add button
        ExpenseChargeDetailActivity shown = screens.open(ExpenseChargeDetailActivity.class, detail);
        detailShown(shown);
        assertEquals(2, ((RecyclerView) shown.findViewById(R.id.rv_images)).getAdapter().getItemCount());
        List<UserImages> live = DataManager.getInstance().getUserImagesService().getChargeImages(context, chargeId).blockingGet();
        assertEquals(1, live.size());
        assertEquals(second, live.get(0).getImageUrl());
    }

    /**
     * Types an expense on the add screen (no amount is refused first), in the project of that
     * name when one is given (picked in the project dialog); answers the screen it opens after
     * saving.
     */
    private static Intent expenseOnScreen(Intent add, String money, String projectName) {
        try (ActivityController<ExpenseEditActivity> controller = Robolectric.buildActivity(ExpenseEditActivity.class,
                add).setup()) {
            ExpenseEditActivity activity = controller.get();
            for (int i = 0; i < 300 && !"现金".contentEquals(((TextView) activity.findViewById(R.id.tv_fund)).getText()); i++) {
                idle();
            }
            if (projectName != null) {
                activity.findViewById(R.id.ll_expense_pj).performClick();
                ListView projects = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_project_list);
                View row = null;
                for (int i = 0; i < 100 && row == null; i++) {
                    idle();
                    row = FundTestSupport.rowWithText(projects, projectName);
                }
                int position = projects.indexOfChild(row);
                projects.performItemClick(row, position, projects.getItemIdAtPosition(position));
                assertEquals(projectName, ((TextView) activity.findViewById(R.id.tv_project)).getText().toString());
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

    /** Waits until the expense detail has loaded its expense (its bottom button offers 领款结清). */
    private static void detailShown(ExpenseChargeDetailActivity detail) {
        for (int i = 0; i < 300 && !"领款结清".contentEquals(((TextView) detail.findViewById(R.id.btn_bottom)).getText()); i++) {
            idle();
        }
    }

    /** Opens the expense's detail and taps 编辑; answers the edit screen it opens. */
    private static Intent editScreenOf(Intent detail) {
        try (ActivityController<ExpenseChargeDetailActivity> controller = Robolectric.buildActivity(
                ExpenseChargeDetailActivity.class, detail).setup()) {
            ExpenseChargeDetailActivity activity = controller.get();
            detailShown(activity);
            activity.findViewById(R.id.btn_edit).performClick();
            return shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Adds photos on the edit screen through its album entry, as the picker answers with these paths. */
    private static void photosPicked(ExpenseEditActivity activity, ArrayList<String> picked) {
        activity.findViewById(R.id.ll_add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selector_results", picked));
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
