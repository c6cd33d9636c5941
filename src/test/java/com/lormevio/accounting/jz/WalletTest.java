/*
 * Robolectric tests of the Mine menu's wallet row and of the wallet balance the app reads from the
 * local API server. clickWallet builds a fresh menu adapter, feeds it the wallet data fetched from
 * the server, clicks the row titled as the wallet and returns the intent that click started. The
 * first test clicks twice on the same host: first the row opens the phone-binding screen, and
 * after the server is given a balance for the user it opens the wallet screen. The second test
 * registers through the mine tab, then checks the tab's row and the wallet screen both show the
 * server's balance.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adservice.AdServer;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Opens the mine tab, login and wallet screens in the second test.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * Runs once before any test in the class, so both local servers answer every request made
     * below.
     */
    @BeforeClass
    public static void startServers() {
        ApiServer.start();
        AdServer.start();
    }

    /** The Mine menu's wallet row after the menu heard from the server, clicked. */
    private static Intent clickWallet(Activity host) {
        // A new adapter on each call makes the second click in the first test read the balance set
        // after the first click, not data left from before.
        MineMenuAdapter menu = new MineMenuAdapter(host, false);
        // blockingGet waits for the call to the local server, so the row holds the server's data
        // before it is clicked.
        menu.refreshWalletItem(JZApp.getJzNetApi().getWalletData().blockingGet());
        // Every row is checked and every one titled as the wallet is clicked; getView with no view
        // to reuse builds a new row inside a throwaway parent.
        for (int i = 0; i < menu.getCount(); i++) {
            if (MineMenuAdapter.MY_WALLET_TITLE.equals(menu.getItems().get(i).getTitle())) {
                menu.getView(i, null, new FrameLayout(host)).performClick();
            }
        }
        // Robolectric hands over the next intent started from host and removes it from its queue,
        // so each call returns its own click's intent.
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

        // Giving this user a balance of 8 is what changes the same row's target from the binding
        // screen to the wallet screen.
        ApiServer.setWalletBalance(user.getUserId(), 8);
        assertEquals(WalletActivity.class.getName(), clickWallet(host).getComponent().getClassName());
    }

    @Test
    public void theMineTabShowsTheBalanceTheServerHoldsAndOpensTheWallet() {
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        LoginsActivity login = MineTab.register(screens, mine, "13700137004", "abc123");
        // The balance is set before the tab is returned to from login, so the tab's refresh reads
        // 36.5.
        ApiServer.setWalletBalance(JZApp.getCurrentUserId(), 36.5);
        mine = MineTab.backFromLogin(mine, login);
        View row = MineTab.row(mine, MineMenuAdapter.MY_WALLET_TITLE);
        // 36.5 shows with two decimals and 元 appended: "36.50元".
        assertEquals("36.50元", ((TextView) row.findViewById(R.id.tv_param)).getText().toString());
        row.performClick();
        Intent wallet = MineTab.nextScreen(mine.getActivity());
        assertEquals(WalletActivity.class.getName(), wallet.getComponent().getClassName());
        TextView balance = screens.open(WalletActivity.class, wallet).findViewById(R.id.wallet_balance);
        // The wallet screen shows the same two-decimal figure without 元, once its data arrives.
        MineTab.idleUntil(() -> "36.50".equals(balance.getText().toString()));
    }
}
