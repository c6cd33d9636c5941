/*
 * Checks the fund analysis in two ways. opensOnThisMonthWithTheNetAssets adds a cash account
 * holding 1500 from the assets tab and opens the analysis from 资金报表. assetTrendDayByDay saves
 * balances directly through the charge repository and reads the daily records from the record DAO.
 * Both first reset the current user, so the accounts and totals belong to a fresh user.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FundCurveView;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fund analysis the assets tab's 资金报表 opens, after a cash account with 1500 is added from
 * the tab's kind chooser: it opens on this year month by month, its curve and header on this
 * month with the net assets. Its records run newest first, a period's assets and debts apart.
 */
@RunWith(RobolectricTestRunner.class)
public class FundAnalyseTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void opensOnThisMonthWithTheNetAssets() {
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddNormalAccountActivity add = screens.open(AddNormalAccountActivity.class, FundTestSupport.chooseKind(screens, tab, "现金"));
        ((EditText) add.findViewById(R.id.account_name)).setText("零钱包");
        ((EditText) add.findViewById(R.id.account_money)).setText("1500");
        add.findViewById(R.id.account_add).performClick();
        // Waits for the add form to finish, so the account is stored before the analysis reads it.
        FundTestSupport.idleUntil(add::isFinishing);

        tab.findViewById(R.id.fund_form).performClick();
        FundAnalyseActivity analyse = screens.open(FundAnalyseActivity.class, shadowOf(tab).getNextStartedActivity());
        TextView memo = analyse.findViewById(R.id.fund_type_memo);
        // The memo is filled asynchronously; its leading 注 shows it has loaded.
        FundTestSupport.idleUntil(() -> memo.getText().toString().startsWith("注"));
        assertEquals("注：每月统计取月末日，当月则统计到今日", memo.getText().toString());
        FundCurveView curve = analyse.findViewById(R.id.fund_curve_view);
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3, formatted as 03月, the expected
        // label on the curve's first line.
        assertEquals(String.format(Locale.getDefault(), "%02d月", Calendar.getInstance().get(Calendar.MONTH) + 1),
                curve.getLineData(0).getTopLabel());
        assertEquals("净资产", ((TextView) analyse.findViewById(R.id.fund_type_style_1_type)).getText().toString());
        // The new account's 1500 is the expected net assets, in the same grouped format the tab
        // uses.
        assertEquals(AppUtils.formatMoneyGrouped(1500), ((TextView) analyse.findViewById(R.id.fund_type_style_1_money)).getText().toString());
    }

    /** Cash put in three days ago and a debt on the credit card today: one record a day, today's first. */
    @Test
    public void assetTrendDayByDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        // Accounts are looked up by user id plus suffix: -1 is taken as cash and -3 as the credit
        // card.
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount credit = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-3");
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1000, threeDaysAgo.getTime()).blockingGet();
        // The -200 balance on the card shows up as a debt of 200 in the records below.
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, credit, -200, new Date()).blockingGet();

        List<FundRecord> days = DataManager.getInstance().getRecordDao()
                .queryFundRecords(context, user.getUserId(), threeDaysAgo.getTime(), new Date(), 1).blockingGet();
        // The range runs from three days ago to today: three days ago, two days ago, yesterday and
        // today give 4 records.
        assertEquals(4, days.size());
        assertEquals(1000, days.get(0).getAssets(), 0.001);
        // Index 0 is today, with the cash still at 1000 and the card's 200 counted as a positive
        // debt.
        assertEquals(200, days.get(0).getDebt(), 0.001);
        assertEquals(1000, days.get(3).getAssets(), 0.001);
        // Index 3 is three days ago, before the card had any balance, so its debt is 0.
        assertEquals(0, days.get(3).getDebt(), 0.001);
    }
}
