package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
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
import com.lormevio.accounting.service.FundAccountService;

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
 * A credit card added from the kind chooser with what is owed on it; spending on it raises the
 * debt, its bill shows what is owed, and a repayment of the bill from the bank card lowers it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    @Test
    public void cardAddedSpentOnAndRepaidFromTheBankCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();

        Intent add;
        try (ActivityController<FundAccountTypeActivity> controller =
                     Robolectric.buildActivity(FundAccountTypeActivity.class).setup()) {
            ExpandableListView kinds = controller.get().findViewById(R.id.fund_type_list);
            FundTestSupport.idleUntil(() -> kinds.getCount() > 2);
            kinds.measure(0, 0);
            kinds.layout(0, 0, 1080, 1920);
            kinds.performItemClick(kinds.getChildAt(2), 2, 2); // 信用卡
            add = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertNotNull(add);
        String fundId;
        try (ActivityController<AddCreditAccountActivity> controller = Robolectric.buildActivity(
                AddCreditAccountActivity.class, add).setup()) {
            AddCreditAccountActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.account_name)).setText("招行信用卡");
            ((EditText) activity.findViewById(R.id.credit_quota)).setText("10000");
            ((EditText) activity.findViewById(R.id.credit_owe)).setText("500");
            ((EditText) activity.findViewById(R.id.credit_bill_date)).setText("5");
            ((EditText) activity.findViewById(R.id.credit_repay_date)).setText("20");
            activity.findViewById(R.id.account_save).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryBuilder().where()
                .eq("cacctname", "招行信用卡").queryForFirst();
        fundId = card.getFundId();
        CreditExtra extra = DataManager.getInstance().getCreditExtraService().getCreditByFundId(context, fundId).blockingGet().get();
        assertEquals(10000, extra.getQuota());
        assertEquals(5, extra.getBillDate());
        assertEquals(20, extra.getPaymentDueDate());
        assertEquals(-500, funds.getFundBalance(context, user.getUserId(), fundId).blockingGet(), 0.001);

        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        UserBillType food = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(0);
        UserCharge spent = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), card, food.getBillId(), booksId);
        spent.setMoney(200);
        spent.setDate(new Date());
        spent.setMemberCharges(Collections.singletonList(new MemberCharge(spent, new Member(user.getUserId() + "-0"), 200)));
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, spent, false).blockingGet();
        assertEquals(-700, funds.getFundBalance(context, user.getUserId(), fundId).blockingGet(), 0.001);

        // The month's bill lists what is owed; it is repaid in part from the bank card.
        Intent refund;
        try (ActivityController<CreditBillListActivity> controller = Robolectric.buildActivity(
                CreditBillListActivity.class, CreditBillListActivity.buildIntent(context, extra, card)).setup()) {
            ListView bills = controller.get().findViewById(R.id.bill_list);
            FundTestSupport.idleUntil(() -> bills.getCount() > 0);
            bills.measure(0, 0);
            bills.layout(0, 0, 1080, 1920);
            assertEquals("-700.00", ((TextView) bills.getChildAt(0).findViewById(R.id.bill_money)).getText().toString());
            bills.performItemClick(bills.getChildAt(0), 0, 0);
            refund = shadowOf(controller.get()).getNextStartedActivity();
        }
        try (ActivityController<CreditRefundActivity> controller = Robolectric.buildActivity(
                CreditRefundActivity.class, refund).setup()) {
            CreditRefundActivity activity = controller.get();
            TextView date = activity.findViewById(R.id.date);
            FundTestSupport.idleUntil(() -> date.length() > 0);
            assertEquals("700.00", ((EditText) activity.findViewById(R.id.money)).getText().toString());
            activity.findViewById(R.id.target_account).performClick();
            RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
            accounts.measure(0, 0);
            accounts.layout(0, 0, 1080, 1920);
            for (int i = 0; i < accounts.getChildCount(); i++) {
                ArrayList<View> found = new ArrayList<>();
                accounts.getChildAt(i).findViewsWithText(found, "储蓄卡", View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) {
                    accounts.getChildAt(i).performClick();
                    break;
                }
            }
            ((EditText) activity.findViewById(R.id.money)).setText("300");
            activity.findViewById(R.id.ok).performClick();
            FundTestSupport.idleUntil(activity::isFinishing);
        }
        assertEquals(-300, funds.getFundBalance(context, user.getUserId(), user.getUserId() + "-2").blockingGet(), 0.001);
        try (ActivityController<CreditAccountDetailActivity> controller = Robolectric.buildActivity(
                CreditAccountDetailActivity.class, CreditAccountDetailActivity.newIntent(context, fundId)).setup()) {
            TextView owed = controller.get().findViewById(R.id.total_money);
            FundTestSupport.idleUntil(() -> owed != null && owed.length() > 0);
            assertEquals("账户欠款", ((TextView) controller.get().findViewById(R.id.total_desc)).getText().toString());
            assertEquals("-400.00", owed.getText().toString());
        }
    }
}
