package com.lormevio.accounting.jz.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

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
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(uid + "-2");
        ExpenseCharge hotel = expense(uid, project, cash, 300);
        ExpenseCharge train = expense(uid, project, cash, 120);
        assertEquals(-420, funds.getFundBalance(context, uid, cash.getFundId()).blockingGet(), 0.001);
        assertEquals(420, funds.getFundBalance(context, uid, uid + "-9").blockingGet(), 0.001);

        for (ExpenseCharge charge : Arrays.asList(hotel, train)) {
            charge.setSettleFund(card);
            charge.setSettleDate(new Date());
        }
        assertTrue(DataManager.getInstance().getExpenseChargeService()
                .settleProjectCharges(context, Arrays.asList(hotel, train), 30).blockingGet() > 0);
        assertEquals(450, funds.getFundBalance(context, uid, card.getFundId()).blockingGet(), 0.001);
        assertEquals(0, funds.getFundBalance(context, uid, uid + "-9").blockingGet(), 0.001);
        assertEquals(1, DataManager.getInstance().getExpenseProjectService().getExpenseProject(context, project.getPid())
                .blockingGet().get().getIend());
    }

    private static ExpenseCharge expense(String uid, ExpenseProject project, FundAccount payFund, double money) {
        ExpenseCharge charge = new ExpenseCharge(UUID.randomUUID().toString());
        charge.setUserId(uid);
        charge.setProject(project);
        charge.setPayFund(payFund);
        charge.setMoney(money);
        charge.setPayDate(new Date());
        assertTrue(DataManager.getInstance().getExpenseChargeService()
                .addCharge(RuntimeEnvironment.getApplication(), charge, Collections.emptyList()).blockingGet() > 0);
        return charge;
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
