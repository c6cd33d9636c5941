package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;

import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Cash put in three days ago and a debt on the credit card today: the fund analysis has one
 * point a day, with the assets throughout and the debt from today.
 */
@RunWith(RobolectricTestRunner.class)
public class FundAnalyseTest {

    @Test
    public void assetTrendDayByDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount credit = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-3");
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1000, threeDaysAgo.getTime()).blockingGet();
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, credit, -200, new Date()).blockingGet();

        List<FundRecord> days = DataManager.getInstance().getRecordDao()
                .queryFundRecords(context, user.getUserId(), threeDaysAgo.getTime(), new Date(), 1).blockingGet();
        assertEquals(4, days.size());
        assertEquals(1000, days.get(0).getAssets(), 0.001);
        assertEquals(0, days.get(0).getDebt(), 0.001);
        assertEquals(1000, days.get(3).getAssets(), 0.001);
        assertEquals(200, days.get(3).getDebt(), 0.001);
    }

    /** With records only from this month the screen first opens on this year, month by month. */
    @Test
    public void firstLoadFollowsThePickerDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 500, new Date()).blockingGet();

        FundAnalyseActivity activity = Robolectric.setupActivity(FundAnalyseActivity.class);
        TextView memo = activity.findViewById(R.id.fund_type_memo);
        for (int i = 0; i < 100 && !memo.getText().toString().startsWith("注"); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("注：每月统计取月末日，当月则统计到今日", memo.getText().toString());
    }
}
