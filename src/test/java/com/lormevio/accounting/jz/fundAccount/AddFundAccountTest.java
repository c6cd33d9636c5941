/*
 * Adds accounts through the screens a user would tap, then checks the results on the assets tab,
 * in the database and in the account service. Before each test a fresh current user is set up and
 * one bank row is inserted. addAccount chains the kind chooser, the add form, an optional bank
 * search and the save button. It waits until the form finishes, so each call starts again from the
 * tab. Row checks read FundTestSupport's bar-joined texts, so a value matches only as a whole text
 * view.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BankSearchActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Adding accounts from the kind chooser of the assets tab: a cash account and a bank account with
 * their balances end up in the tab's rows, and the rows add up to the total; the tab's style
 * dialog lays the rows out again without changing any account.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFundAccountTest {

    /**
     * Every screen here is opened through this rule; the hosted assets tab gets a null intent.
     */
    @Rule
    public final Screens screens = new Screens();

    private User user;

    @Before
    public void newUser() throws Exception {
        // The user is set to null and then read back, so the rows counted later belong to the user
        // getCurrentUser returns after this reset.
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        // The bank list the app ships with, reduced to one bank.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getBankDataDao().executeRaw(
                "insert into bk_bank_data (bankid, bankname, bankicon, alifname, iscommonuse) values (?, ?, ?, ?, ?)",
                "1014", "招商银行", "bank_1014", "Z", "1");
    }

    @Test
    public void cashAndBankAccountsShowInTheAssetsWithTheirTotal() throws Exception {
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        // The last argument false skips the bank search; the balance typed as 120.5 is expected as
        // 120.50 in the row.
        addAccount(tab, "现金", "零钱包", "120.5", false);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // With withBank true the search for 招商 finds the one bank inserted in newUser, so the
        // saved card's bank id is 1014, checked below.
        addAccount(tab, "储蓄卡", "工资卡", "3000", true);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        RecyclerView rows = tab.findViewById(R.id.account_list);
        // Rows load asynchronously, so this waits for the account added last before reading either
        // row.
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(rows, "工资卡") != null);
        String cashRow = FundTestSupport.rowTexts(rows, "零钱包");
        // The bars around the amount stop a longer number such as 1120.50 from matching.
        assertTrue(cashRow, cashRow.contains("|120.50|"));
        String cardRow = FundTestSupport.rowTexts(rows, "工资卡");
        assertTrue(cardRow, cardRow.contains("|3000.00|"));
        TextView total = tab.findViewById(R.id.head_money);
        // Total expected is 120.5 + 3000 = 3120.5, run through the same grouping formatter the
        // header uses, so no separator is hard-coded.
        FundTestSupport.idleUntil(() -> AppUtils.formatMoneyGrouped(3120.5).equals(total.getText().toString()));
        FundAccount card = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getFundAccountDao().queryBuilder()
                .where().eq("cacctname", "工资卡").queryForFirst();
        assertEquals("1014", card.getBankId());

        // 展开 in the style dialog; the tab opened next still shows every account by name
        tab.findViewById(R.id.btn_fund_state).performClick();
        // btn_expend is looked up in the dialog that btn_fund_state opened last.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_expend).performClick();
        // Runs main-looper tasks posted up to one second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The choice is checked on the stored user extra before a new tab is opened, so the new
        // tab reads the saved value.
        FundTestSupport.idleUntil(() -> JZApp.getCurrentUser().getUserExtra().getFundExpend() == 1);
        RecyclerView reopened = screens.open(FundTestSupport.AssetsTab.class, null).findViewById(R.id.account_list);
        // The four kinds a fresh user has, plus the two accounts added above; each name gets its
        // own wait.
        for (String name : new String[]{"现金", "储蓄卡", "信用卡", "支付宝", "零钱包", "工资卡"}) {
            FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(reopened, name) != null);
        }
    }

    @Test
    public void anEmptyNameIsRefused() {
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddNormalAccountActivity activity = screens.open(AddNormalAccountActivity.class,
                FundTestSupport.chooseKind(screens, tab, "现金"));
        ((EditText) activity.findViewById(R.id.account_money)).setText("50");
        // The name field is left empty while the money is filled, so only the name rule can refuse
        // the save.
        activity.findViewById(R.id.account_add).performClick();
        assertEquals("账户名不可为空", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the form open.
        assertFalse(activity.isFinishing());
        List<CategoryItem> rows = DataManager.getInstance().getFundAccountService()
                .getFundAccountList(RuntimeEnvironment.getApplication(), user.getUserId()).blockingGet();
        // Four rows is what the fresh user starts with, so nothing was saved.
        assertEquals(4, rows.size());
    }

    private void addAccount(FundTestSupport.AssetsTab tab, String kind, String name, String money, boolean withBank) {
        AddNormalAccountActivity activity = screens.open(AddNormalAccountActivity.class,
                FundTestSupport.chooseKind(screens, tab, kind));
        ((EditText) activity.findViewById(R.id.account_name)).setText(name);
        ((EditText) activity.findViewById(R.id.account_money)).setText(money);
        if (withBank) {
            pickBank("招商");
            // Lets the form handle the bank result before save is tapped.
            idle();
        }
        activity.findViewById(R.id.account_add).performClick();
        // The form finishing marks the save as done; the next addAccount starts from the tab.
        FundTestSupport.idleUntil(activity::isFinishing);
    }

    /** Searches the bank list and taps the first bank found, as the bank row of the form leads to. */
    private void pickBank(String text) {
        // The search screen is built on its own rather than from the form's intent; the controller
        // is closed at the end of the block.
        try (ActivityController<BankSearchActivity> controller =
                     Robolectric.buildActivity(BankSearchActivity.class).setup()) {
            BankSearchActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.search_input)).setText(text);
            RecyclerView results = activity.findViewById(R.id.search_rv);
            // Up to 100 passes, each idling and laying out the list, until the adapter has items
            // and the list has child views.
            for (int i = 0; i < 100 && (results.getAdapter().getItemCount() == 0 || results.getChildCount() == 0); i++) {
                idle();
                results.measure(0, 0);
                results.layout(0, 0, 1080, 1920);
            }
            results.getChildAt(0).performClick();
            // Tapping a bank ends the search screen.
            assertTrue(activity.isFinishing());
        }
    }

    private static void idle() {
        try {
            // The sleep gives work off the main thread time to post its results before the looper
            // runs them.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
