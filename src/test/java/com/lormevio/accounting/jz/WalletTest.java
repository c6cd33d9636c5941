package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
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
