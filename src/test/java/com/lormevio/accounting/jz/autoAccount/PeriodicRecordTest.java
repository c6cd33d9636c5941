package com.lormevio.accounting.jz.autoAccount;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static com.lormevio.accounting.jz.MineTab.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import adservice.AdServer;
import server.ApiServer;

/**
 * Periodic records set up from today on the periodic list, opened from the mine tab: saving each
 * books today's record, which the main screen shows at once; an empty amount is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicRecordTest {

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void servers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void periodicRecordsDueTodayShowOnTheMainScreenWhenSaved() throws Exception {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        MainActivity main = screens.open(MainActivity.class, null);
        TextView spent = (TextView) main.findViewById(R.id.spend_money);
        waitFor(() -> "0.00".equals(spent.getText().toString()));
        MineTab.row(MineTab.show(main), "周期记账").performClick();
        AutoAccountConfigActivity list = screens.open(AutoAccountConfigActivity.class, nextScreen(main));
        ListView rows = (ListView) list.findViewById(R.id.auto_list);
        waitFor(() -> list.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getCount());

        add(list, "", "每月");
        add(list, "2500", "每月");
        waitFor(() -> "2500.00".equals(spent.getText().toString()));
        assertEquals("2500.00", spent.getText().toString());
        add(list, "30", "每天");
        waitFor(() -> rows.getAdapter().getCount() == 2 && "2530.00".equals(spent.getText().toString()));
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.empty_list).getVisibility());
        assertEquals("2530.00", spent.getText().toString());
        ListAdapter shown = ((ListView) main.findViewById(R.id.account_list)).getAdapter();
        int records = 0;
        for (int i = 0; i < shown.getCount(); i++) {
            // a record is shown as an income (1) or an expense (2) row
            records += shown.getItemViewType(i) == 1 || shown.getItemViewType(i) == 2 ? 1 : 0;
        }
        assertEquals(2, records);

        List<AutoConfig> configs = DataManager.getInstance().getAutoConfigService()
                .getAutoConfigList(RuntimeEnvironment.getApplication(), userId).blockingGet();
        assertEquals(2, configs.size());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        for (AutoConfig config : configs) {
            UserCharge due = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao()
                    .queryForId(config.getConfigId() + "_" + today);
            assertNotNull(due);
            assertEquals(config.getCycle() == 4 ? 2500 : 30, due.getMoney(), 0.001);
        }
    }

    /** Adds a periodic record of the amount and cycle on the list's add screen; an empty amount is refused. */
    private void add(AutoAccountConfigActivity list, String money, String cycle) {
        list.findViewById(list.findViewById(R.id.iv_add_auto_account).getVisibility() == View.VISIBLE
                ? R.id.iv_add_auto_account : R.id.tv_add_auto_account).performClick();
        AddAutoAccountActivity activity = screens.open(AddAutoAccountActivity.class, shadowOf(list).getNextStartedActivity());
        TextView billType = (TextView) activity.findViewById(R.id.auto_bill_type);
        TextView fund = (TextView) activity.findViewById(R.id.auto_fund);
        waitFor(() -> billType.length() > 0 && fund.length() > 0);
        ((EditText) activity.findViewById(R.id.auto_money)).setText(money);
        activity.findViewById(R.id.auto_cycle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView items = (RecyclerView) dialog.findViewById(R.id.items);
        items.measure(0, 0);
        items.layout(0, 0, 480, 2000);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (cycle.equals(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        assertEquals(cycle, ((TextView) activity.findViewById(R.id.auto_cycle)).getText().toString());
        activity.findViewById(R.id.auto_save).performClick();
        if (money.isEmpty()) {
            assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            return;
        }
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
