/*
 * Drives the whole purchase of a fixed-income product through the Screens rule, then reads the
 * stored accounts through FundAccountService. The add screen is reached from the assets tab's kind
 * chooser. The list opens from what the add screen starts, the detail from the list's row, and the
 * redeem screen from the detail's dialog, so each step needs the screen the step before it left
 * open. Both tests share the cash balance read on the "-1" fund and the products helper. They wait
 * with idleUntil wherever a screen fills itself in later.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.idleUntil;
import static com.lormevio.accounting.jz.fundAccount.FundTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * A one-year product of 10000 at 3.65% a year, bought from the cash account after choosing
 * 固定收益理财 in the kind chooser (a principal of zero refused first), its interest paid daily:
 * the user's product account is made and its list opens; the product's detail shows the year's
 * expected interest and today's, and part of it is redeemed back into the cash account less a fee.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFixedProductTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void productAddedFromTheChooserAndPartRedeemed() throws Exception {
        // Null is passed before the current user is read; that user's id keys the fund queries and
        // the cash fund id below.
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();

        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddFixedFINProductActivity add = screens.open(AddFixedFINProductActivity.class,
                FundTestSupport.chooseKind(screens, tab, "固定收益理财"));
        TextView from = add.findViewById(R.id.account_type_name);
        // The source account's name fills in later, so the fields are typed only once it reads 现金,
        // the account that the balance checks below read.
        idleUntil(() -> "现金".equals(from.getText().toString()));
        ((EditText) add.findViewById(R.id.name)).setText("定期宝");
        ((EditText) add.findViewById(R.id.money)).setText("0");
        ((EditText) add.findViewById(R.id.rate)).setText("3.65");
        add.findViewById(R.id.time_switch).performClick();
        ((EditText) add.findViewById(R.id.time)).setText("1");
        add.findViewById(R.id.time_year).performClick();
        // A principal of 0 is refused with a toast and the screen stays open, so the same form is
        // reused for the real purchase.
        add.findViewById(R.id.save).performClick();
        assertEquals("投资本金不能为零哦", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.money)).setText("10000");
        // The year unit is tapped again after the principal changes, and the interest line checked
        // next is read only after this tap.
        add.findViewById(R.id.time_year).performClick();
        // paid daily, as the form starts: 10000 x 3.65% / 365
        assertEquals("每天该账户将生成1.00元的利息流水", ((TextView) add.findViewById(R.id.interest)).getText().toString());
        add.findViewById(R.id.save).performClick();
        idleUntil(add::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The cash fund drops by exactly the principal; reading -10000 means it held 0 before the
        // purchase.
        assertEquals(-10000, cashBalance(funds, user), 0.001);

        // the list of the user's new product account opens, and the product's row its detail;
        // the account is on the assets tab
        FixedFINProductListActivity list = screens.open(FixedFINProductListActivity.class, next(add));
        // Keeps the last item whose kind code is "17"; if none matches, row stays null and the
        // assertion below throws.
        CategoryItem row = null;
        for (CategoryItem item : funds.getFundAccountList(context, user.getUserId()).blockingGet()) {
            row = "17".equals(item.getKindCode()) ? item : row;
        }
        assertEquals("固定收益理财", row.getCode());
        // 10001 is the principal plus the first day's interest of 1.00, paid on the day the
        // product starts.
        assertEquals(10001, row.getAmount(), 0.001);
        ViewPager pager = list.findViewById(R.id.product_pager);
        // Short-circuit order matters: the pager needs a page before products reads it, and the
        // page's list must exist before its rows are counted. Exactly one row means only this
        // product is listed.
        idleUntil(() -> pager.getChildCount() > 0 && products(pager) != null && products(pager).getChildCount() == 1);
        assertEquals("+1.00", ((TextView) products(pager).getChildAt(0).findViewById(R.id.interest)).getText().toString());
        products(pager).getChildAt(0).performClick();
        FixedFINProductDetailActivity detail = screens.open(FixedFINProductDetailActivity.class, next(list));
        TextView expected = detail.findViewById(R.id.total_interest);
        idleUntil(() -> expected.length() > 0);
        assertEquals("预期利息", ((TextView) detail.findViewById(R.id.total_interest_desc)).getText().toString());
        // 365.00 for the year is 10000 x 3.65% over one year, or 1.00 a day for 365 days.
        assertEquals("365.00", expected.getText().toString());
        // today's interest is paid from the day it starts
        assertEquals("1.00", ((TextView) detail.findViewById(R.id.generated_interest)).getText().toString());
        assertEquals("10001.00", ((TextView) detail.findViewById(R.id.head_money)).getText().toString());

        // 3000 redeemed into the cash account with a fee of 10
        detail.findViewById(R.id.change_account).performClick();
        // This is the dialog the change_account tap opened; its redeem entry starts the redeem
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.redeem).performClick();
        FixedFINProductRedeemActivity redeem = screens.open(FixedFINProductRedeemActivity.class, next(detail));
        Spinner accounts = redeem.findViewById(R.id.account_spinner);
        idleUntil(() -> accounts.getCount() > 0);
        // The target account defaults to 现金, the same fund that cashBalance reads.
        assertEquals("现金", accounts.getSelectedItem());
        ((EditText) redeem.findViewById(R.id.money_input)).setText("3000");
        ((EditText) redeem.findViewById(R.id.fee_input)).setText("10");
        redeem.findViewById(R.id.btn_save).performClick();
        idleUntil(redeem::isFinishing);
        // Cash rises from -10000 by 3000 less the fee of 10: -10000 + 3000 - 10 = -7010.
        assertEquals(-7010, cashBalance(funds, user), 0.001);
        // The detail, still open under the finished redeem screen, refreshes later to 10001 - 3000
        // = 7001.00; the fee leaves the product's amount untouched.
        idleUntil(() -> "7001.00".equals(((TextView) detail.findViewById(R.id.head_money)).getText().toString()));
    }

    @Test
    public void productPaidAtMaturityPartRedeemed() throws Exception {
        JZApp.setCurrentUser(null);
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddFixedFINProductActivity add = screens.open(AddFixedFINProductActivity.class,
                FundTestSupport.chooseKind(screens, tab, "固定收益理财"));
        TextView from = add.findViewById(R.id.account_type_name);
        idleUntil(() -> "现金".equals(from.getText().toString()));
        ((EditText) add.findViewById(R.id.name)).setText("到期宝");
        ((EditText) add.findViewById(R.id.money)).setText("10000");
        ((EditText) add.findViewById(R.id.rate)).setText("3.65");
        add.findViewById(R.id.time_switch).performClick();
        ((EditText) add.findViewById(R.id.time)).setText("1");
        add.findViewById(R.id.time_year).performClick();
        // interest paid once at maturity
        add.findViewById(R.id.container_interest_type).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position 0 of the dialog's list is the first interest type; the next line shows it is
        // 到期一次性还本付息.
        types.performItemClick(null, 0, 0);
        assertEquals("到期一次性还本付息", ((TextView) add.findViewById(R.id.interest_type)).getText().toString());
        add.findViewById(R.id.save).performClick();
        idleUntil(add::isFinishing);

        FixedFINProductListActivity list = screens.open(FixedFINProductListActivity.class, next(add));
        ViewPager pager = list.findViewById(R.id.product_pager);
        idleUntil(() -> pager.getChildCount() > 0 && products(pager) != null && products(pager).getChildCount() == 1);
        products(pager).getChildAt(0).performClick();
        FixedFINProductDetailActivity detail = screens.open(FixedFINProductDetailActivity.class, next(list));
        TextView head = detail.findViewById(R.id.head_money);
        idleUntil(() -> head.length() > 0);
        // Exactly the principal: paid at maturity, no day's interest is added, unlike the 10001.00
        // of the daily product.
        assertEquals("10000.00", head.getText().toString());

        // 3000 redeemed into the cash account: the product holds 7000 from then on
        detail.findViewById(R.id.change_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.redeem).performClick();
        FixedFINProductRedeemActivity redeem = screens.open(FixedFINProductRedeemActivity.class, next(detail));
        Spinner accounts = redeem.findViewById(R.id.account_spinner);
        idleUntil(() -> accounts.getCount() > 0);
        ((EditText) redeem.findViewById(R.id.money_input)).setText("3000");
        // No fee is typed, so the product falls by the full 3000: 10000 - 3000 = 7000.00.
        redeem.findViewById(R.id.btn_save).performClick();
        idleUntil(redeem::isFinishing);
        idleUntil(() -> "7000.00".equals(head.getText().toString()));
    }

    /**
     * Returns the list on the pager's first page; the page must already exist, and the result is
     * null until the list is inflated.
     */
    private static ListView products(ViewPager pager) {
        return pager.getChildAt(0).findViewById(R.id.list);
    }

    private double cashBalance(FundAccountService funds, User user) {
        // Reads the balance of the fund whose id is the user id followed by "-1", the account both
        // products are bought from and redeemed into.
        return funds.getFundBalance(context, user.getUserId(), user.getUserId() + "-1").blockingGet();
    }
}
