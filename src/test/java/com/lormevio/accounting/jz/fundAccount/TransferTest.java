package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddFundTransferActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.FundTransferRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A cash account added from the assets tab's kind chooser with 3000 in it; a transfer with a fee
 * from it to the bank card, made on the transfer screen the tab's 转账 opens, shows in both
 * accounts' rows (a transfer to the same account is refused first); the transfer list holds it and
 * its detail shows the two accounts, the amount and the fee.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void transferWithAFeeChangesBothBalances() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears any user left by another test; the getter after it is called only for its effect,
        // its result being discarded.
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        FundTestSupport.AssetsTab tab = screens.open(FundTestSupport.AssetsTab.class, null);
        AddNormalAccountActivity add = screens.open(AddNormalAccountActivity.class, FundTestSupport.chooseKind(screens, tab, "现金"));
        ((EditText) add.findViewById(R.id.account_name)).setText("零钱包");
        ((EditText) add.findViewById(R.id.account_money)).setText("3000");
        add.findViewById(R.id.account_add).performClick();
        FundTestSupport.idleUntil(add::isFinishing);

        // btn_transform is the tab's 转账 button.
        tab.findViewById(R.id.btn_transform).performClick();
        AddFundTransferActivity transfer = screens.open(AddFundTransferActivity.class, shadowOf(tab).getNextStartedActivity());
        // An empty in-account name means the screen's accounts aren't loaded yet, so picking
        // before this could find no rows.
        FundTestSupport.idleUntil(() -> ((TextView) transfer.findViewById(R.id.account_in_name)).length() > 0);
        pick(transfer, R.id.account_out_container, "零钱包");
        // Both sides on the same account on purpose, so the refusal below is hit before the real
        // transfer.
        pick(transfer, R.id.account_in_container, "零钱包");
        ((EditText) transfer.findViewById(R.id.transfer_money)).setText("300");
        ((EditText) transfer.findViewById(R.id.transfer_fee_money)).setText("5");
        ((EditText) transfer.findViewById(R.id.transfer_memo)).setText("取现");
        transfer.findViewById(R.id.transfer_ok).performClick();
        // The same-account transfer is refused with a toast and the screen stays open with its
        // typed fields kept.
        assertEquals("不可向同账户转账", ShadowToast.getTextOfLatestToast());
        assertFalse(transfer.isFinishing());
        // Only the in side is changed; the amount, fee and memo typed above are reused.
        pick(transfer, R.id.account_in_container, "储蓄卡");
        transfer.findViewById(R.id.transfer_ok).performClick();
        FundTestSupport.idleUntil(transfer::isFinishing);

        // the rows of both accounts on the assets tab
        RecyclerView rows = tab.findViewById(R.id.account_list);
        // The fee comes off the paying side: 3000 - 300 - 5 = 2695.
        FundTestSupport.idleUntil(() -> FundTestSupport.rowTexts(rows, "零钱包").contains("|2695.00|"));
        // The receiving side gets the amount alone, without the fee.
        assertTrue(FundTestSupport.rowTexts(rows, "储蓄卡").contains("|300.00|"));

        // 转账 again, its records, and the transfer's detail
        tab.findViewById(R.id.btn_transform).performClick();
        // The record list is reached only through the transfer screen's iv_record, so the screen
        // is opened a second time.
        AddFundTransferActivity again = screens.open(AddFundTransferActivity.class, shadowOf(tab).getNextStartedActivity());
        again.findViewById(R.id.iv_record).performClick();
        FundTransferRecordActivity records = screens.open(FundTransferRecordActivity.class, shadowOf(again).getNextStartedActivity());
        RecyclerView list = records.findViewById(R.id.transfer_list);
        // The transfer's row is found by its memo 取现 once the list has loaded.
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(list, "取现") != null);
        FundTestSupport.rowWithText(list, "取现").performClick();
        FundTransferDetailActivity detail = screens.open(FundTransferDetailActivity.class, shadowOf(records).getNextStartedActivity());
        TextView fee = detail.findViewById(R.id.transfer_fee_money);
        // The fee is the last field checked; waiting for it to be filled avoids reading the detail
        // before it loads.
        FundTestSupport.idleUntil(() -> fee.length() > 0);
        assertEquals("零钱包", ((TextView) detail.findViewById(R.id.transfer_out)).getText().toString());
        assertEquals("储蓄卡", ((TextView) detail.findViewById(R.id.transfer_in)).getText().toString());
        assertEquals("300.00", ((TextView) detail.findViewById(R.id.transfer_money)).getText().toString());
        assertEquals("5.00", fee.getText().toString());
    }

    /** Taps the account side and the account of that name in the account dialog it shows. */
    private static void pick(AddFundTransferActivity transfer, int side, String name) {
        transfer.findViewById(side).performClick();
        // The account chooser is the most recent dialog; its fund_list holds one row per account
        // name.
        RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
        FundTestSupport.idleUntil(() -> FundTestSupport.rowWithText(accounts, name) != null);
        FundTestSupport.rowWithText(accounts, name).performClick();
    }
}
