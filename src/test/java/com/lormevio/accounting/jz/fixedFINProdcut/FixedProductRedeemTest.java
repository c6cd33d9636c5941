/*
 * Robolectric tests drive the fixed-term product list, detail and redeem screens against the app's
 * database through the DataManager services, then check the text those screens show and the
 * resulting account balances. Each test clears the current user, reads it back and builds its own
 * product account and products with the helpers at the bottom. Screens load their data after
 * setup, so tests poll with idle(), bounded at 100 tries, until the expected view state appears
 * before asserting. The numbers all come from 10000 at 0.0001 a day, which is 1 of interest per
 * day.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * A fixed-term product bought from the cash account ten days ago earns its daily interest, and
 * part of it is redeemed back into the cash account less a fee.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedProductRedeemTest {

    @Test
    public void interestToDateAndPartRedeemedIntoAnAccount() throws Exception {
        // The current user is cleared and then read back; the test relies on getCurrentUser
        // returning a user whose id prefixes the default accounts.
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();
        FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();
        // The user's default account with suffix "-1" is the cash account that the redeem screen
        // later shows as 现金.
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount own = productAccount(context, user);

        // Truncating to midnight before stepping back 10 days makes the day count independent of
        // the time the test runs, so the interest total is exact.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_YEAR, -10);
        FixedFinanceProduct product = new FixedFinanceProduct(UUID.randomUUID().toString());
        product.setUserId(user.getUserId());
        product.setName("定期宝一号");
        product.setMoney(10000);
        product.setRate(0.0001);   // a day
        product.setRateType(0);
        product.setInterestType(1); // paid daily
        product.setTime(0);
        product.setStartDate(start.getTime());
        product.setSendDate(start.getTime());
        product.setThisFund(own);
        product.setTargetFund(cash);
        // createProduct reports a positive result when the product was stored.
        assertTrue(calculator.createProduct(context, product).blockingGet() > 0);

        // One day's interest, 10000 x 0.0001, for each day from the start up to today: the list
        // of products and the product's detail show it.
        try (ActivityController<FixedFINProductListActivity> controller = Robolectric.buildActivity(
                FixedFINProductListActivity.class, FixedFINProductListActivity.getStartIntent(context, own.getFundId())).setup()) {
            // The pager fills asynchronously, so the loop waits for its first page to exist and
            // for its total interest label to have been filled in.
            ViewPager pager = controller.get().findViewById(R.id.product_pager);
            for (int i = 0; i < 100 && (pager.getChildCount() == 0
                    || !((TextView) pager.getChildAt(0).findViewById(R.id.total_interest)).getText().toString().startsWith("累计收益")); i++) {
                idle();
            }
            // Ten days back plus today gives 11 days at 1 a day, so 11 of interest.
            assertEquals("累计收益：" + AppUtils.formatAmount(11, true, false),
                    ((TextView) pager.getChildAt(0).findViewById(R.id.total_interest)).getText().toString());
        }
        try (ActivityController<FixedFINProductDetailActivity> controller = Robolectric.buildActivity(
                FixedFINProductDetailActivity.class, FixedFINProductDetailActivity.newIntent(context, product)).setup()) {
            TextView interest = controller.get().findViewById(R.id.generated_interest);
            // The detail screen shows the same 11 once loaded.
            for (int i = 0; i < 100 && !"11.00".equals(interest.getText().toString()); i++) {
                idle();
            }
            assertEquals("11.00", interest.getText().toString());
            // The head amount is principal plus interest: 10000 + 11 = 10011.00.
            assertEquals("10011.00", ((TextView) controller.get().findViewById(R.id.head_money)).getText().toString());
        }
        // Buying the product shows as 10000 drawn from the cash account.
        assertEquals(-10000, funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet(), 0.001);

        try (ActivityController<FixedFINProductRedeemActivity> controller = Robolectric.buildActivity(
                FixedFINProductRedeemActivity.class, FixedFINProductRedeemActivity.createIntent(context, product, null)).setup()) {
            FixedFINProductRedeemActivity activity = controller.get();
            Spinner accounts = activity.findViewById(R.id.account_spinner);
            // The account spinner is empty until its accounts load; the assertion below needs them
            // loaded.
            for (int i = 0; i < 100 && accounts.getCount() == 0; i++) {
                idle();
            }
            assertEquals("现金", accounts.getSelectedItem());
            ((EditText) activity.findViewById(R.id.money_input)).setText("3000");
            ((EditText) activity.findViewById(R.id.fee_input)).setText("10");
            // Saving redeems 3000 with a fee of 10, and the loop waits until the screen finishes
            // after storing it.
            activity.findViewById(R.id.btn_save).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
        }
        // Cash goes from -10000 back up by 3000 less the fee of 10: -10000 + 2990 = -7010.
        assertEquals(-7010, funds.getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet(), 0.001);
        // The product keeps 10011 - 3000 = 7011; the fee leaves its amount unchanged.
        assertEquals(7011, calculator.getProductAmounts(context, product).blockingGet()[0], 0.001);
    }

    /** Part of another product redeemed leaves an open product's detail on that product. */
    @Test
    public void detailKeepsItsProductWhenAnotherIsRedeemed() throws Exception {
        // Both products start now with no term, so each has one day of interest and is held at
        // 10001.
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount own = productAccount(context, user);
        FixedFinanceProduct first = product(context, own, cash, "定期宝一号");
        FixedFinanceProduct second = product(context, own, cash, "定期宝二号");

        // The detail screen for the first product stays open while the second is redeemed on the
        // other screen.
        try (ActivityController<FixedFINProductDetailActivity> detail = Robolectric.buildActivity(
                FixedFINProductDetailActivity.class, FixedFINProductDetailActivity.newIntent(context, first)).setup();
             ActivityController<FixedFINProductRedeemActivity> redeem = Robolectric.buildActivity(
                FixedFINProductRedeemActivity.class, FixedFINProductRedeemActivity.createIntent(context, second, null)).setup()) {
            Spinner accounts = redeem.get().findViewById(R.id.account_spinner);
            for (int i = 0; i < 100 && accounts.getCount() == 0; i++) {
                idle();
            }
            ((EditText) redeem.get().findViewById(R.id.money_input)).setText("3000");
            // No fee is entered here, so the second product drops to 7000.
            redeem.get().findViewById(R.id.btn_save).performClick();
            for (int i = 0; i < 100 && !redeem.get().isFinishing(); i++) {
                idle();
            }
            // Extra idle rounds give any refresh triggered by the redemption time to reach the
            // open detail screen before it is checked.
            for (int i = 0; i < 20; i++) {
                idle();
            }
            assertEquals("定期宝一号", detail.get().getSupportActionBar().getTitle().toString());
            // its own 10000 and today's interest, not the other's 7000
            assertEquals("10001.00", ((TextView) detail.get().findViewById(R.id.head_money)).getText().toString());
        }
    }

    /** A product deleted after its reminder was shown: opening it from the reminder says so. */
    @Test
    public void deletedProductOpenedByIdClosesItsDetail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FixedFinanceProduct product = product(context, productAccount(context, user), cash, "定期宝一号");
        // The product is deleted before the screen opens, so looking it up by its id finds
        // nothing.
        DataManager.getInstance().getFixedFinanceProductService().deleteProduct(context, product).blockingGet();

        try (ActivityController<FixedFINProductDetailActivity> detail = Robolectric.buildActivity(
                FixedFINProductDetailActivity.class,
                FixedFINProductDetailActivity.newIntentById(context, product.getProductId())).setup()) {
            // The screen is already finishing right after setup and has shown the 数据异常 toast.
            assertTrue(detail.get().isFinishing());
            assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A 30-day product paid daily, part of it redeemed during its term, opened after maturity:
     * nothing more is expected than the interest it has generated.
     */
    @Test
    public void maturedProductExpectsNoMoreInterest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount own = productAccount(context, user);
        Calendar start = Calendar.getInstance();
        // This start is not truncated to midnight; with a 30-day term the product matured about 10
        // days ago.
        start.add(Calendar.DAY_OF_YEAR, -40);
        FixedFinanceProduct product = product(context, own, cash, "定期宝一号", start.getTime(), 30);
        FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();
        // Moving the start forward 20 days gives a date 20 days ago, inside the term, for the
        // partial redemption.
        start.add(Calendar.DAY_OF_YEAR, 20);
        // The pair of charges moves 3000 out of the product account and 3000 into cash on that
        // date.
        UserCharge out = FixedFINProductChangeActivity.newCharge(own, 3000, "");
        UserCharge in = FixedFINProductChangeActivity.newCharge(cash, 3000, "");
        out.setDate(start.getTime());
        in.setDate(start.getTime());
        assertTrue(calculator.saveCharges(context, product, out, in, null, 0).blockingGet() > 0);

        try (ActivityController<FixedFINProductDetailActivity> detail = Robolectric.buildActivity(
                FixedFINProductDetailActivity.class, FixedFINProductDetailActivity.newIntent(context, product)).setup()) {
            TextView expected = detail.get().findViewById(R.id.total_interest);
            // The expected-interest label stays empty until the screen has loaded.
            for (int i = 0; i < 100 && expected.length() == 0; i++) {
                idle();
            }
            assertEquals("已过期", ((TextView) detail.get().findViewById(R.id.ffp_status)).getText().toString());
            // After maturity the expected total interest must equal the interest already
            // generated.
            assertEquals(((TextView) detail.get().findViewById(R.id.generated_interest)).getText().toString(),
                    expected.getText().toString());
        }
    }

    /** A 30-day product bought 30 days ago at this time of day is due today. */
    @Test
    public void productDueTodaySaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        // The product is created starting now with no term, then moved to start 30 days ago with a
        // 30-day term, so it ends today.
        FixedFinanceProduct product = product(context, productAccount(context, user), cash, "定期宝一号");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -30);
        product.setStartDate(start.getTime());
        product.setTime(30);
        DataManager.getInstance().getFixedFinanceProductService().updateProduct(context, product).blockingGet();

        try (ActivityController<FixedFINProductDetailActivity> detail = Robolectric.buildActivity(
                FixedFINProductDetailActivity.class, FixedFINProductDetailActivity.newIntent(context, product)).setup()) {
            // The status is checked right after setup, with no idle rounds, and must already be
            // visible and read 今日到期.
            assertEquals(View.VISIBLE, detail.get().findViewById(R.id.ffp_status).getVisibility());
            assertEquals("今日到期", ((TextView) detail.get().findViewById(R.id.ffp_status)).getText().toString());
        }
    }

    /**
     * Creates and saves a new fund account for the user under the existing account with id "17".
     * Products hold their money in this account.
     */
    private static FundAccount productAccount(Context context, User user) throws Exception {
        FundAccount own = new FundAccount(UUID.randomUUID().toString());
        own.setAccountName("定期宝");
        own.setParent(DBHelper.getInstance(context).getFundAccountDao().queryForId("17"));
        own.setUserId(user.getUserId());
        own.setStartColor("#f5a97d");
        own.setEndColor("#f07b6a");
        DataManager.getInstance().getFundAccountService().saveFundAccount(context, own, true).blockingGet();
        return own;
    }

    /**
     * Starts the product now and gives it no term.
     */
    private static FixedFinanceProduct product(Context context, FundAccount own, FundAccount cash, String name) {
        return product(context, own, cash, name, new Date(), 0);
    }

    /** 10000 at 0.0001 a day, paid daily, over the given days from the given start (0: no term). */
    private static FixedFinanceProduct product(Context context, FundAccount own, FundAccount cash, String name, Date start, int days) {
        // Unlike the first test, this helper leaves the rate type unset.
        FixedFinanceProduct product = new FixedFinanceProduct(UUID.randomUUID().toString());
        product.setUserId(own.getUserId());
        product.setName(name);
        product.setMoney(10000);
        product.setRate(0.0001);
        product.setInterestType(1);
        product.setTime(days);
        product.setStartDate(start);
        product.setSendDate(start);
        product.setThisFund(own);
        product.setTargetFund(cash);
        assertTrue(DataManager.getInstance().getFixedFinanceProductService().createProduct(context, product).blockingGet() > 0);
        return product;
    }

    /**
     * Sleeps 30 ms so work running off the main thread can post its results, then runs everything
     * queued on the main looper. An interruption is rethrown unchecked so callers need not declare
     * it.
     */
    private static void idle() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
