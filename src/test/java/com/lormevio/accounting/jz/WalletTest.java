package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /** The Mine menu's wallet row after the menu heard from the server, clicked. */
    private static Intent clickWallet(Activity host) {
        MineMenuAdapter menu = new MineMenuAdapter(host, false);
        menu.refreshWalletItem(JZApp.getJzNetApi().getWalletData().blockingGet());
        for (int i = 0; i < menu.getCount(); i++) {
            if (MineMenuAdapter.MY_WALLET_TITLE.equals(menu.getItems().get(i).getTitle())) {
                menu.getView(i, null, new FrameLayout(host)).performClick();
            }
        }
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void theMineMenuOpensTheWalletOnlyOnceThePhoneIsBound() {
        ApiServer.start();
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo("13900000011");
        JZApp.setCurrentUser(user);
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(BindInputPhoneActivity.class.getName(), clickWallet(host).getComponent().getClassName());

        ApiServer.setWalletBalance(user.getUserId(), 8);
        assertEquals(WalletActivity.class.getName(), clickWallet(host).getComponent().getClassName());
    }

    @Test
    public void theWalletShowsTheBalanceTheServerHolds() throws Exception {
        ApiServer.start();
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        ApiServer.setWalletBalance(user.getUserId(), 36.5);
        try (ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.newIntent(RuntimeEnvironment.getApplication())).setup()) {
            TextView balance = controller.get().findViewById(R.id.wallet_balance);
            for (int i = 0; i < 100 && !balance.getText().toString().startsWith("36"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("36.50", balance.getText().toString());
        }
    }
}
