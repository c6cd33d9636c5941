package com.lormevio.accounting.jz.fixedFINProdcut;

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
import com.lormevio.accounting.db.FixedFinanceProduct;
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
import java.util.UUID;

/**
 * A fixed-term product is bought from the product list's add button with money from the cash
 * account; a principal of zero is refused first.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFixedProductTest {

    @Test
    public void productBoughtFromTheCashAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccountService funds = DataManager.getInstance().getFundAccountService();
        FundAccount own = new FundAccount(UUID.randomUUID().toString());
        own.setAccountName("定期宝");
        own.setParent(DBHelper.getInstance(context).getFundAccountDao().queryForId("17"));
        own.setUserId(user.getUserId());
        funds.saveFundAccount(context, own, true).blockingGet();

        Intent add;
        try (ActivityController<FixedFINProductListActivity> controller = Robolectric.buildActivity(
                FixedFINProductListActivity.class, FixedFINProductListActivity.getStartIntent(context, own.getFundId())).setup()) {
            FixedFINProductListActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.product_add).performClick();
            add = shadowOf(activity).getNextStartedActivity();
        }
        try (ActivityController<AddFixedFINProductActivity> controller = Robolectric.buildActivity(
                AddFixedFINProductActivity.class, add).setup()) {
            AddFixedFINProductActivity activity = controller.get();
            TextView from = activity.findViewById(R.id.account_type_name);
            for (int i = 0; i < 100 && !"现金".equals(from.getText().toString()); i++) {
                idle();
            }
            ((EditText) activity.findViewById(R.id.name)).setText("定期宝二号");
            ((EditText) activity.findViewById(R.id.money)).setText("0");
            ((EditText) activity.findViewById(R.id.rate)).setText("3.5");
            activity.findViewById(R.id.save).performClick();
            assertEquals("投资本金不能为零哦", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById(R.id.money)).setText("5000");
            activity.findViewById(R.id.save).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
        }
        List<FixedFinanceProduct> products = DBHelper.getInstance(context).getFixedFinanceProductDao().queryForAll();
        assertEquals(1, products.size());
        assertEquals(5000, products.get(0).getMoney(), 0.001);
        assertEquals(0.035, products.get(0).getRate(), 0.0001);
        assertEquals(-5000, funds.getFundBalance(context, user.getUserId(), user.getUserId() + "-1").blockingGet(), 0.001);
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
