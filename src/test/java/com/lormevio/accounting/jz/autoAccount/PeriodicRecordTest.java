package com.lormevio.accounting.jz.autoAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** A monthly periodic record set up from today on the periodic list: saving it creates today's record. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicRecordTest {

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void monthlyRecordCreatesTheDueRecord() throws Exception {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        ActivityController<AutoAccountConfigActivity> list = Robolectric.buildActivity(AutoAccountConfigActivity.class).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.auto_list);
        waitFor(() -> list.get().findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getCount());
        list.get().findViewById(R.id.tv_add_auto_account).performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        try (ActivityController<AddAutoAccountActivity> screen = Robolectric.buildActivity(AddAutoAccountActivity.class, add).setup()) {
            AddAutoAccountActivity activity = screen.get();
            TextView billType = (TextView) activity.findViewById(R.id.auto_bill_type);
            TextView fund = (TextView) activity.findViewById(R.id.auto_fund);
            waitFor(() -> billType.length() > 0 && fund.length() > 0);

            activity.findViewById(R.id.auto_save).performClick();
            assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

            ((EditText) activity.findViewById(R.id.auto_money)).setText("50");
            activity.findViewById(R.id.auto_cycle).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            RecyclerView items = (RecyclerView) dialog.findViewById(R.id.items);
            items.measure(0, 0);
            items.layout(0, 0, 480, 2000);
            boolean picked = false;
            for (int i = 0; i < items.getChildCount() && !picked; i++) {
                TextView title = (TextView) items.getChildAt(i).findViewById(R.id.title);
                if ("每月".equals(title.getText().toString())) {
                    items.getChildAt(i).performClick();
                    picked = true;
                }
            }
            assertTrue(picked);
            assertEquals("每月", ((TextView) activity.findViewById(R.id.auto_cycle)).getText().toString());

            activity.findViewById(R.id.auto_save).performClick();
            waitFor(activity::isFinishing);
            assertTrue(activity.isFinishing());
        }
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.get().findViewById(R.id.empty_list).getVisibility());
        list.close();
        List<AutoConfig> configs = DataManager.getInstance().getAutoConfigService()
                .getAutoConfigList(RuntimeEnvironment.getApplication(), userId).blockingGet();
        assertEquals(1, configs.size());
        AutoConfig config = configs.get(0);
        assertEquals(4, config.getCycle());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        UserCharge due = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao()
                .queryForId(config.getConfigId() + "_" + today);
        assertNotNull(due);
        assertEquals(50, due.getMoney(), 0.001);
        assertFalse(due.getBillId().isEmpty());
    }
}
