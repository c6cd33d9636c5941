/*
 * Sets a cash account's balance through the month list on its detail screen, then checks both the
 * booked records and the stored balance. An opening amount is saved directly through the charge
 * repository, and the detail is built with Robolectric. The number pad in the dialog opened by a
 * month header is driven key by key through the key helper. monthHeader and monthTotal find a
 * month's group by its yyyy-MM key and read its total; they return null while the list has not
 * loaded, which the waits use as their condition.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * An account's balance is set on its detail: the month's amount is tapped and the new balance
 * typed, and the difference is booked so the account holds what was typed. Each balance change
 * (the opening one, money in, and the typed one, money out) opens its record.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceAdjustTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void monthBalanceTypedOnTheDetail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        // The user id followed by "-1" names the account whose records show 现金.
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        // An opening amount of 1500 with no date; it becomes the 平账收入 record of 1500.00 opened
        // below.
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1500, null).blockingGet();

        try (ActivityController<NormalAccountDetailActivity> controller = Robolectric.buildActivity(
                NormalAccountDetailActivity.class, NormalAccountDetailActivity.newIntent(context, cash.getFundId())).setup()) {
            ExpandableListView months = controller.get().findViewById(R.id.rootView).findViewById(R.id.account_list);
            // The month groups load after setup and the adapter is null until then, so the adapter
            // is checked before its count.
            FundTestSupport.idleUntil(() -> months.getExpandableListAdapter() != null && months.getExpandableListAdapter().getGroupCount() > 0);
            // Group 0's header is built fresh from the adapter and its edit area tapped, which
            // opens the dialog holding the pad.
            months.getExpandableListAdapter().getGroupView(0, false, null, months).findViewById(R.id.edit_money_layout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View pad = dialog.findViewById(R.id.num_keyboard);
            // Seven 删除 presses, one for each character of 1500.00, come before 1, 2, 5, 0 and 确定.
            for (String key : new String[]{"删除", "删除", "删除", "删除", "删除", "删除", "删除", "1", "2", "5", "0", "确定"}) {
                key(pad, key).performClick();
            }
            TextView total = months.findViewById(R.id.total_money);
            // Typing 1250 against 1500 books the difference, 1250 - 1500 = -250, as 平账支出.
            FundTestSupport.idleUntil(() -> "1250.00".contentEquals(total.getText()));
            // Expanding the month makes its rows available to be opened by their text.
            months.expandGroup(0);
            ChargeDetailActivity opening = opensRecord(controller.get(), "平账收入", "1500.00");
            // The opening record moves the balance from 0.00 to 1500.00.
            FundTestSupport.idleUntil(() -> "变更后：1500.00".equals(FundTestSupport.shownText(opening, R.id.money_after)));
            assertEquals("变更前：0.00", FundTestSupport.shownText(opening, R.id.money_before));
            ChargeDetailActivity typed = opensRecord(controller.get(), "平账支出", "-250.00");
            FundTestSupport.idleUntil(() -> "变更后：1250.00".equals(FundTestSupport.shownText(typed, R.id.money_after)));
            assertEquals("变更前：1500.00", FundTestSupport.shownText(typed, R.id.money_before));
        }
        // The stored balance agrees with the header: 1500 - 250 = 1250.
        assertEquals(1250, DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, user.getUserId(), cash.getFundId()).blockingGet(), 0.001);
    }

    /**
     * The balance of an earlier month is typed on that month's header: the difference is booked
     * in that month (the last day of it), so that month's header shows what was typed.
     */
    @Test
    public void pastMonthBalanceTypedOnItsMonth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        // A date two months back on the 15th, so that month has its own header apart from the
        // current one.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MONTH, -2);
        past.set(Calendar.DAY_OF_MONTH, 15);
        String month = DateUtils.formatDate(past.getTime(), "yyyy-MM");
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1500, past.getTime()).blockingGet();

        try (ActivityController<NormalAccountDetailActivity> controller = Robolectric.buildActivity(
                NormalAccountDetailActivity.class, NormalAccountDetailActivity.newIntent(context, cash.getFundId())).setup()) {
            ExpandableListView months = controller.get().findViewById(R.id.rootView).findViewById(R.id.account_list);
            FundTestSupport.idleUntil(() -> monthTotal(months, month) != null);
            // The month's header shows its net change, here the opening +1500.00.
            assertEquals("+1500.00", monthTotal(months, month));
            monthHeader(months, month).findViewById(R.id.edit_money_layout).performClick();
            View pad = ShadowDialog.getLatestDialog().findViewById(R.id.num_keyboard);
            for (String key : new String[]{"删除", "删除", "删除", "删除", "删除", "删除", "删除", "1", "2", "5", "0", "确定"}) {
                key(pad, key).performClick();
            }
            // Waits for the total to change rather than for a set value, then checks it: 1500 -
            // 250 = +1250.00.
            FundTestSupport.idleUntil(() -> !"+1500.00".equals(monthTotal(months, month)));
            assertEquals("+1250.00", monthTotal(months, month));
        }
    }

    /**
     * Scans the groups for the MonthTotalData whose month equals the key and builds its header
     * with no view to reuse. Returns null when the adapter is absent or no month matches.
     */
    private static View monthHeader(ExpandableListView months, String month) {
        ExpandableListAdapter adapter = months.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            if (month.equals(((MonthTotalData) adapter.getGroup(i)).getMonth())) {
                return adapter.getGroupView(i, false, null, months);
            }
        }
        return null;
    }

    /**
     * Returns null while the header is missing, so the waits on it keep polling.
     */
    private static String monthTotal(ExpandableListView months, String month) {
        View header = monthHeader(months, month);
        return header == null ? null : ((TextView) header.findViewById(R.id.total_money)).getText().toString();
    }

    /** Taps the month's row of the balance change; its record shows 余额变更 on 现金 and the amount. */
    private ChargeDetailActivity opensRecord(NormalAccountDetailActivity detail, String change, String amount) {
        ChargeDetailActivity record = FundTestSupport.openRow(screens, detail, change, ChargeDetailActivity.class);
        FundTestSupport.idleUntil(() -> amount.equals(FundTestSupport.shownText(record, R.id.money)));
        assertEquals("余额变更", FundTestSupport.shownText(record, R.id.type_name));
        assertEquals("现金", FundTestSupport.shownText(record, R.id.fund_type));
        return record;
    }

    /**
     * Depth-first search for the first TextView whose text equals the label; returns null when
     * none does.
     */
    private static View key(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
