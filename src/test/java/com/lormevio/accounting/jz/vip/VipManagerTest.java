/*
 * Robolectric tests of the VIP manager screen's hide-ads switch, checked against the privilege
 * config stored for the current user. A click by a non-VIP must leave the switch off, open the VIP
 * centre and store no config. A click by a VIP must store a config with advertising hidden. The
 * config() helper reads that record synchronously through blockingGet, so each test can assert
 * right after the screen closes.
 */
package com.lormevio.accounting.jz.vip;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The VIP switches: only a VIP may turn them, and what a VIP turns is kept. */
@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {

    @Test
    public void aUserWhoIsNotVipIsSentToTheVipCentreAndNothingIsKept() {
        // Clearing the current user keeps a user set by another test from carrying into this one.
        JZApp.setCurrentUser(null);
        try (ActivityController<VipManagerActivity> controller = Robolectric.buildActivity(VipManagerActivity.class).setup()) {
            idle();
            SwitchCompat hideAds = controller.get().findViewById(R.id.vip_hide_ads);
            hideAds.performClick();
            assertFalse(hideAds.isChecked());
            assertEquals(VipCenterActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(config().isPresent());
    }

    @Test
    public void aVipHidesTheAds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        // the server's sync tells the app who is VIP
        DBHelper.getInstance(context).getUserDao().executeRaw("update bk_user set iuservip = 1 where cuserid = ?", userId);
        JZApp.setCurrentUser(null);
        assertTrue(JZApp.getCurrentUser().isVipUser());
        try (ActivityController<VipManagerActivity> controller = Robolectric.buildActivity(VipManagerActivity.class).setup()) {
            idle();
            ((SwitchCompat) controller.get().findViewById(R.id.vip_hide_ads)).performClick();
            // The config is written asynchronously. Up to 100 idle rounds wait for it to appear
            // before the screen is torn down.
            for (int i = 0; i < 100 && !config().isPresent(); i++) {
                idle();
            }
        }
        assertEquals(1, config().get().getHideAdvertising());
    }

    /**
     * Reads the current user's privilege config through the data service and blocks until the
     * single result arrives. An empty Optional means nothing was stored.
     */
    private static com.lormevio.accounting.util.Optional<PrivilegeConfig> config() {
        return DataManager.getInstance().getPrivilegeConfigService()
                .getPrivilegeConfig(RuntimeEnvironment.getApplication(), JZApp.getCurrentUserId()).blockingGet();
    }
}
