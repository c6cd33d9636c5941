/*
 * Seeds the user's cash account with a balance of 1000 and a transfer of 300 with a fee of 5 into
 * the card account, then opens the cash account's detail screen. It checks the month's rows by
 * building them straight from the screen's `FundAccountDetailAdapter`. It then records a spend of
 * 35.5 dated today and opens that record's detail from its row. The balance-before and
 * balance-after figures on that detail can only be right if the records saved earlier in the day
 * are counted before this one.
 */
package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * An account's detail lists the month's records under their day: a transfer out of the account is
 * named after its two accounts, the fee beside it under its kind's name, and the balance set at the start;
 * a record's detail opened from its row tells the balance before and after it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailTest {

    /**
     * `Screens` is the rule that the `FundTestSupport` helpers use below to open and track the
     * screens they start.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void monthListsTheAccountsRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        // Both accounts are looked up by the user id plus a suffix. The transfer below leaves the
        // first one, which is the account whose detail screen is opened.
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        FundAccount card = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-2");
        // Setting the balance to 1000 is what produces the 余额变更 row that is checked below.
        DataManager.getInstance().getChargeRepository().saveFundAccountMoney(context, cash, 1000, null).blockingGet();
        TransferCycle transfer = new TransferCycle(UUID.randomUUID().toString());
        transfer.setUserId(user.getUserId());
        transfer.setOutAccount(cash);
        transfer.setInAccount(card);
        transfer.setMoney(300);
        transfer.setPoundage(5);
        transfer.setCycleType(-1);
        transfer.setStartDate(new Date());
        // `blockingGet` waits for the save, so the screen's first load already contains the
        // transfer and its fee.
        DataManager.getInstance().getTransferService().addTransferCycle(context, transfer).blockingGet();

        try (ActivityController<NormalAccountDetailActivity> controller = Robolectric.buildActivity(
                NormalAccountDetailActivity.class, NormalAccountDetailActivity.newIntent(context, cash.getFundId())).setup()) {
            NormalAccountDetailActivity activity = controller.get();
            ExpandableListView list = activity.findViewById(R.id.rootView).findViewById(R.id.account_list);
            // The adapter is attached and filled asynchronously, so this polls until at least one
            // month group exists.
            FundTestSupport.idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
            FundAccountDetailAdapter adapter = (FundAccountDetailAdapter) list.getExpandableListAdapter();
            list.expandGroup(0);
            // Expanding group 0 starts loading that month's records, and `getChargesForMonth`
            // stays null until they arrive.
            FundTestSupport.idleUntil(() -> adapter.getChargesForMonth(adapter.getMonthKey(0)) != null);
            // one day row, then the three records
            assertEquals(4, adapter.getChildrenCount(0));
            List<String> names = new ArrayList<>();
            // The rows are inflated through `getChildView` with a throwaway parent, which means
            // the list never has to be laid out. Starting at 1 skips the day row at child 0.
            FrameLayout parent = new FrameLayout(activity);
            for (int i = 1; i < adapter.getChildrenCount(0); i++) {
                View row = adapter.getChildView(0, i, false, null, parent);
                names.add(((TextView) row.findViewById(R.id.type_name)).getText().toString());
            }
            assertEquals(true, names.contains("现金转入储蓄卡"));
            assertEquals(true, names.contains("余额变更"));
            // Passing the names as the message shows every row that was found if the fee row is
            // missing.
            assertEquals(names.toString(), true, names.contains("转账手续费"));

            // 35.5 spent later that day: its detail, opened from its row, starts from what the
            // day's earlier records left (1000 - 300 - 5)
            activity.findViewById(R.id.btn_account).performClick();
            // Dating the spend with today's calendar puts it on the same day as the transfer,
            // after it.
            FundTestSupport.typeSpend(screens, FundTestSupport.next(activity), "35.5", DateUtils.getTodayCalendar());
            ChargeDetailActivity detail = FundTestSupport.openRow(screens, activity, "-35.50", ChargeDetailActivity.class);
            FundTestSupport.idleUntil(() -> FundTestSupport.shownText(detail, R.id.money_before).length() > 0);
            // Starting from 695.00, removing 35.50 leaves 659.50, which is the after figure.
            assertEquals("变更前：695.00", FundTestSupport.shownText(detail, R.id.money_before));
            assertEquals("变更后：659.50", FundTestSupport.shownText(detail, R.id.money_after));
        }
    }
}
