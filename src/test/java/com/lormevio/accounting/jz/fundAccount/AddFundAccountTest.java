package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BankSearchActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Adding accounts from the kind chooser of the assets tab: a cash account and a bank account with
 * their balances end up in the tab's rows, and the rows add up to the total.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFundAccountTest {

    private User user;

    @Before
    public void newUser() throws Exception {
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        // The bank list the app ships with, reduced to one bank.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getBankDataDao().executeRaw(
                "insert into bk_bank_data (bankid, bankname, bankicon, alifname, iscommonuse) values (?, ?, ?, ?, ?)",
                "1014", "招商银行", "bank_1014", "Z", "1");
    }

    @Test
    public void cashAndBankAccountsShowInTheAssetsWithTheirTotal() {
        addAccount(0, "零钱包", "120.5", false);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        addAccount(1, "工资卡", "3000", true);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        List<CategoryItem> rows = DataManager.getInstance().getFundAccountService()
                .getFundAccountList(RuntimeEnvironment.getApplication(), user.getUserId()).blockingGet();
        CategoryItem cash = row(rows, "零钱包");
        CategoryItem card = row(rows, "工资卡");
        assertEquals(120.5, cash.getAmount(), 0.001);
        assertEquals("1", cash.getKindCode());
        assertEquals(3000, card.getAmount(), 0.001);
        assertEquals("2", card.getKindCode());
        assertEquals("1014", card.getParentName());

        // the assets tab shows the accounts' total
        try (ActivityController<TabHost> controller = Robolectric.buildActivity(TabHost.class).setup()) {
            TextView total = controller.get().findViewById(R.id.head_money);
            for (int i = 0; i < 100 && !AppUtils.formatMoneyGrouped(3120.5).equals(total.getText().toString()); i++) {
                idle();
            }
            assertEquals(AppUtils.formatMoneyGrouped(3120.5), total.getText().toString());
        }
    }

    /** The screen the assets tab sits in, as the main screen holds it. */
    public static class TabHost extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.rootView);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(R.id.rootView, new FundFragment()).commitNow();
        }
    }

    @Test
    public void anEmptyNameIsRefused() {
        Intent intent = chooseKind(0);
        try (ActivityController<AddNormalAccountActivity> controller =
                     Robolectric.buildActivity(AddNormalAccountActivity.class, intent).setup()) {
            AddNormalAccountActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.account_money)).setText("50");
            activity.findViewById(R.id.account_add).performClick();
            assertEquals("账户名不可为空", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        List<CategoryItem> rows = DataManager.getInstance().getFundAccountService()
                .getFundAccountList(RuntimeEnvironment.getApplication(), user.getUserId()).blockingGet();
        assertEquals(4, rows.size());
    }

    /** Opens the kind chooser as the assets tab's add button does and picks the kind at the position. */
    private Intent chooseKind(int position) {
        try (ActivityController<FundAccountTypeActivity> controller =
                     Robolectric.buildActivity(FundAccountTypeActivity.class).setup()) {
            FundAccountTypeActivity activity = controller.get();
            ExpandableListView list = activity.findViewById(R.id.fund_type_list);
            for (int i = 0; i < 100 && list.getCount() <= position; i++) {
                idle();
            }
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            return next;
        }
    }

    private void addAccount(int kindPosition, String name, String money, boolean withBank) {
        Intent intent = chooseKind(kindPosition);
        try (ActivityController<AddNormalAccountActivity> controller =
                     Robolectric.buildActivity(AddNormalAccountActivity.class, intent).setup()) {
            AddNormalAccountActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.account_name)).setText(name);
            ((EditText) activity.findViewById(R.id.account_money)).setText(money);
            if (withBank) {
                pickBank("招商");
                idle();
            }
            activity.findViewById(R.id.account_add).performClick();
            waitUntilFinishing(activity);
        }
    }

    /** Searches the bank list and taps the first bank found, as the bank row of the form leads to. */
    private void pickBank(String text) {
        try (ActivityController<BankSearchActivity> controller =
                     Robolectric.buildActivity(BankSearchActivity.class).setup()) {
            BankSearchActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.search_input)).setText(text);
            RecyclerView results = activity.findViewById(R.id.search_rv);
            for (int i = 0; i < 100 && (results.getAdapter().getItemCount() == 0 || results.getChildCount() == 0); i++) {
                idle();
                results.measure(0, 0);
                results.layout(0, 0, 1080, 1920);
            }
            results.getChildAt(0).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    private static CategoryItem row(List<CategoryItem> rows, String name) {
        for (CategoryItem item : rows) {
            if (name.equals(item.getCode())) {
                return item;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void waitUntilFinishing(Activity activity) {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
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
