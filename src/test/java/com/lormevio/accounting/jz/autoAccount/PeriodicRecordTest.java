/*
 * Robolectric test of periodic records, driven through the main screen's mine tab, the periodic
 * list and its add screen, with the main screen's spent total watched throughout. add opens the
 * add screen from the list, fill enters amount and cycle and saves, and pick chooses a row in the
 * bottom list a field opens. Each save is checked against the main screen's total, the list's row
 * count and the records in the database, whose ids join the config id and a date. A weekly rent
 * handed in with a start 27 days back is checked to book only dates up to now.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import adservice.AdServer;
import server.ApiServer;

/**
 * Periodic records set up from today on the periodic list, opened from the mine tab: saving each
 * books today's record, which the main screen shows at once; an empty amount is refused. A weekly
 * one that started before today books its days up to today, none after.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicRecordTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Runs once before the test, so requests made by the screens reach the local servers.
     */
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
        // The spent total must read 0.00 before anything is added, so later totals come only from
        // these saves.
        waitFor(() -> "0.00".equals(spent.getText().toString()));
        MineTab.row(MineTab.show(main), "周期记账").performClick();
        AutoAccountConfigActivity list = screens.open(AutoAccountConfigActivity.class, nextScreen(main));
        ListView rows = (ListView) list.findViewById(R.id.auto_list);
        // The empty view shows and the list has no rows before any periodic record exists.
        waitFor(() -> list.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getCount());

        // The empty amount is refused and its add screen is left open; the next call opens a new
        // one.
        add(list, "", "每月");
        add(list, "2500", "每月");
        // The monthly 2500 is booked for today as soon as it is saved.
        waitFor(() -> "2500.00".equals(spent.getText().toString()));
        assertEquals("2500.00", spent.getText().toString());
        add(list, "30", "每天");
        // The refused empty one made no row, so two rows and 2500 + 30 = 2530.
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
        // Only the two booked records count; other rows on the list have other view types.
        assertEquals(2, records);

        List<AutoConfig> configs = DataManager.getInstance().getAutoConfigService()
                .getAutoConfigList(RuntimeEnvironment.getApplication(), userId).blockingGet();
        assertEquals(2, configs.size());
        // Each booked record's id is the config id, "_", and today's date as yyyyMMdd.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        for (AutoConfig config : configs) {
            UserCharge due = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao()
                    .queryForId(config.getConfigId() + "_" + today);
            assertNotNull(due);
            // The config of cycle 4 must be the 2500 one and the other the 30 one.
            assertEquals(config.getCycle() == 4 ? 2500 : 30, due.getMoney(), 0.001);
        }

        // a weekly 房租 1800 from 27 days ago, as the record screen hands a record on: its days up to
        // 6 days ago are booked, the next one (tomorrow) is not
        Calendar start = Calendar.getInstance();
        // The start date is moved back 27 days before the rent is handed to the add screen.
        start.add(Calendar.DATE, -27);
        UserCharge rent = new UserCharge(null);
        rent.setBooksId(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        rent.setDate(start.getTime());
        AddAutoAccountActivity weekly = screens.open(AddAutoAccountActivity.class,
                AddAutoAccountActivity.createIntent(list, rent, null));
        waitFor(() -> ((TextView) weekly.findViewById(R.id.auto_bill_type)).length() > 0);
        pick(weekly.findViewById(R.id.auto_bill_type), "房租");
        fill(weekly, "1800", "每周");
        Calendar now = Calendar.getInstance();
        // Due days fall at −27, −20, −13 and −6 days; each in this month adds 1800. If today is
        // the 10th, only −6 (the 4th) counts: 2530 + 1800 = 4330.
        double month = 2530;
        for (int i = 0; i < 4; i++, start.add(Calendar.DATE, 7)) {
            month += start.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? 1800 : 0;
        }
        // Locale.US keeps a dot as the decimal mark, matching the screen's text.
        String total = String.format(Locale.US, "%.2f", month);
        waitFor(() -> rows.getAdapter().getCount() == 3 && total.equals(spent.getText().toString()));
        assertEquals(total, spent.getText().toString());
        String rentId = null;
        for (AutoConfig config : DataManager.getInstance().getAutoConfigService()
                .getAutoConfigList(RuntimeEnvironment.getApplication(), userId).blockingGet()) {
            // The config of cycle 3 is kept as the weekly rent's id.
            rentId = config.getCycle() == 3 ? config.getConfigId() : rentId;
        }
        List<UserCharge> booked = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao()
                .queryForEq("cid", rentId);
        for (UserCharge charge : booked) {
            // No booking lies in the future; the four are −27, −20, −13 and −6 days, and the next,
            // tomorrow, is not booked.
            assertFalse(charge.getDate().after(new Date()));
        }
        assertEquals(4, booked.size());
    }

    /** Adds a periodic record of the amount and cycle on the list's add screen; an empty amount is refused. */
    private void add(AutoAccountConfigActivity list, String money, String cycle) {
        // Clicks the add icon when it is visible, otherwise the add text.
        list.findViewById(list.findViewById(R.id.iv_add_auto_account).getVisibility() == View.VISIBLE
                ? R.id.iv_add_auto_account : R.id.tv_add_auto_account).performClick();
        // The add screen is opened from the intent the list just started.
        fill(screens.open(AddAutoAccountActivity.class, shadowOf(list).getNextStartedActivity()), money, cycle);
    }

    /** Enters the amount and cycle on the add screen and saves; an empty amount is refused. */
    private void fill(AddAutoAccountActivity activity, String money, String cycle) {
        TextView billType = (TextView) activity.findViewById(R.id.auto_bill_type);
        TextView fund = (TextView) activity.findViewById(R.id.auto_fund);
        // Waits for the default bill type and account to load before filling the form.
        waitFor(() -> billType.length() > 0 && fund.length() > 0);
        ((EditText) activity.findViewById(R.id.auto_money)).setText(money);
        pick(activity.findViewById(R.id.auto_cycle), cycle);
        assertEquals(cycle, ((TextView) activity.findViewById(R.id.auto_cycle)).getText().toString());
        activity.findViewById(R.id.auto_save).performClick();
        // A refused save shows 请输入金额 and leaves the screen open, so there is no finishing to wait
        // for.
        if (money.isEmpty()) {
            assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            return;
        }
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /** Taps the field and, in the bottom list it opens, the row of the text. */
    private static void pick(View field, String text) {
        field.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The bottom list's RecyclerView only has child rows after a measure and layout, done by
        // hand here.
        RecyclerView items = (RecyclerView) dialog.findViewById(R.id.items);
        items.measure(0, 0);
        // A 4000-pixel-tall layout lets every row be laid out as a child, so the loop reaches all
        // of them.
        items.layout(0, 0, 480, 4000);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (text.equals(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        // The field shows the picked text, so the row was found and clicked.
        assertEquals(text, ((TextView) field).getText().toString());
    }
}
