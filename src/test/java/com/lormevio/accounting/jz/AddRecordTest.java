/*
 * Drives the add-record screen through its tabs, category grid, date picker and on-screen keypad,
 * the way a user does, against local API and ad servers. The saved amounts are then checked on the
 * main list's month page and through the charge service's month figures. Screens, a rule, opens
 * the activities; add() hands the finished screen's result back to MainActivity itself, because
 * Robolectric does not deliver it. waitFor and idle, which other tests in this package also use,
 * run the main looper in 10 ms steps until a condition holds or their step budget runs out.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeTypeAdapter;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.DateTimePickerDialog;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import adservice.AdServer;
import server.ApiServer;

/**
 * Records typed on the add-record screen, opened from the main list: an expense and an income
 * show in the month's list with the month totals; an empty amount is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRecordTest {

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void newUser() {
        ApiServer.start();
        AdServer.start();
        // Clearing the cached user and asking for it again makes JZApp resolve the current user
        // afresh, so every test starts with a user and book in place.
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
    }

    @Test
    public void anExpenseAndAnIncomeShowInTheMonthList() {
        MainActivity main = screens.open(MainActivity.class, null);
        // Twenty rounds of about 10 ms let the main screen's startup work settle before the first
        // tap.
        idle(20);
        // The sides are named by their tab titles, as pickCategory matches them. Both records are
        // dated the 1st of this month, so they land on the same day of the month page.
        add(main, "支出", "12.5", "午饭");
        add(main, "收入", "3000", "工资");

        View page = accountPage(main);
        // Money text is compared through AppUtils.formatMoney so the test follows the app's own
        // money format.
        waitFor(() -> AppUtils.formatMoney(12.5).equals(text(page, R.id.spend_money)));
        assertEquals(AppUtils.formatMoney(12.5), text(page, R.id.spend_money));
        assertEquals(AppUtils.formatMoney(3000), text(page, R.id.income_money));
        View list = page.findViewById(R.id.account_list);
        // The RecyclerView creates no row views until it is measured and laid out; without this
        // pass texts would find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        String rows = texts(list);
        // 3000 − 12.5 = 2987.50, which the day's row is expected to show with a leading plus sign
        // next to both memos.
        assertTrue(rows, rows.contains("+2987.50") && rows.contains("午饭") && rows.contains("工资"));
    }

    @Test
    public void anEmptyAmountIsRefused() {
        AddRecordActivity screen = screens.open(AddRecordActivity.class, null);
        pickCategory(screen, "支出");
        // OK is tapped with no amount typed.
        screen.findViewById(R.id.account_kb_OK).performClick();
        idle(20);
        assertFalse(screen.isFinishing());
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // Index 1 of the month's figures must still be 0, within a delta of 0, so nothing was
        // stored.
        assertEquals(0, DataManager.getInstance().getChargeService()
                .getMonthInOut(screen, userId, booksId, new Date()).blockingGet()[1], 0);
    }

    @Test
    public void anAmountSavedOnTheHighlightedFirstCategoryIsKept() {
        AddRecordActivity screen = screens.open(AddRecordActivity.class, null);
        RecyclerView grid = screen.findViewById(R.id.charge_types);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        idle(5);
        // the first category is highlighted; the user types the amount without tapping another one
        assertEquals(0, ((ChargeTypeAdapter) grid.getAdapter()).getSelectedPosition());
        screen.findViewById(R.id.account_kb_8).performClick();
        screen.findViewById(R.id.account_kb_OK).performClick();
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // The single 8 typed on the keypad must show up as 8 in index 1 of the month's figures.
        assertEquals(8, DataManager.getInstance().getChargeService()
                .getMonthInOut(screen, userId, booksId, new Date()).blockingGet()[1], 0);
    }

    /** Types a record on the add screen opened from the list's add button, as a user does, and saves it. */
    private void add(MainActivity main, String side, String amount, String memo) {
        accountPage(main).findViewById(R.id.take_account).performClick();
        // The intent MainActivity started is kept, both to open the screen from it and to pair the
        // result with it below.
        Intent request = shadowOf(main).getNextStartedActivity();
        AddRecordActivity screen = screens.open(AddRecordActivity.class, request);
        pickCategory(screen, side);
        screen.findViewById(R.id.account_date_layout).performClick();
        Calendar now = Calendar.getInstance();
        // the calendar reports the tapped day: the 1st of this month
        ((DateTimePickerDialog) ShadowDialog.getLatestDialog()).onDatePicked(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
        // Each character maps to a key: '.' to the dot key, a digit to KEYS[digit]. For example
        // "12.5" taps 1, 2, dot and 5. The amount must hold only digits and dots.
        for (char c : amount.toCharArray()) {
            screen.findViewById(c == '.' ? R.id.account_kb_dot : KEYS[c - '0']).performClick();
        }
        ((EditText) screen.findViewById(R.id.account_memo)).setText(memo);
        screen.findViewById(R.id.account_kb_OK).performClick();
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // Passes the finished screen's result code and intent back to MainActivity as the answer
        // to the same request, so the list reloads as it would on a device.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(20);
    }

    /**
     * Indexed by digit value: KEYS[3] is the id of the 3 key.
     */
    private static final int[] KEYS = {R.id.account_kb_0, R.id.account_kb_1, R.id.account_kb_2, R.id.account_kb_3,
            R.id.account_kb_4, R.id.account_kb_5, R.id.account_kb_6, R.id.account_kb_7, R.id.account_kb_8, R.id.account_kb_9};

    /** Picks the side's tab and the first category of its grid. */
    private static void pickCategory(AddRecordActivity screen, String side) {
        // Selects the tab whose title equals side; if no title matches, the current tab stays
        // selected.
        TabLayout tabs = screen.findViewById(R.id.ll_out_in);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (side.equals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        RecyclerView grid = screen.findViewById(R.id.charge_types);
        // Lays the grid out on every round so its rows exist. It waits until the adapter's type
        // matches the side (0 for 收入, 1 for anything else) and at least one row is bound, then
        // taps the first row.
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return ((ChargeTypeAdapter) grid.getAdapter()).getType() == ("收入".equals(side) ? 0 : 1) && grid.getChildCount() > 0;
        });
        grid.getChildAt(0).performClick();
    }

    /**
     * The month page sits two fragments deep: the child fragment tagged "account" inside the
     * fragment tagged "account_form".
     */
    static View accountPage(MainActivity main) {
        Fragment group = main.getSupportFragmentManager().findFragmentByTag("account_form");
        return group.getChildFragmentManager().findFragmentByTag("account").getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Collects every TextView's text depth-first, one per line, hidden ones included; callers
     * search the result with contains.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Up to 200 rounds of idle(1), about two seconds. It returns quietly on timeout, so callers
     * assert the condition again afterwards.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(1);
        }
    }

    /**
     * Each round sleeps about 10 ms and then runs every task queued on the main looper. An
     * interrupt during the sleep is restored on the thread instead of being lost.
     */
    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
