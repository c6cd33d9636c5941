package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import adservice.AdServer;
import server.ApiServer;

/** Records made before logging in are offered for merging at login and go to the account. */
@RunWith(RobolectricTestRunner.class)
public class MergeNoLoginTest {
    private static final String PHONE = "13600136000";

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void aGuestsRecordsAreOfferedAtLoginAndMergedIntoTheAccount() throws Exception {
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        mine = MineTab.backFromLogin(mine, MineTab.register(screens, mine, PHONE, "abc123"));
        String accountId = JZApp.getCurrentUserId();
        // Running the logout job switches to a new guest id, which must differ from the account's.
        AccountTest.runSync(new Intent("ACTION_DO_LOGOUT"));
        String guestId = JZApp.getCurrentUserId();
        assertNotEquals(accountId, guestId);
        // The amounts 66 and 34 are what the final count looks for.
        SyncTest.addRecord(guestId, 66);
        SyncTest.addRecord(guestId, 34);

        MineTab.logIn(screens, mine, PHONE, "abc123");
        assertEquals(accountId, JZApp.getCurrentUserId());
        // the sync the login handed to the job scheduler, run as the system runs it, offers the merge
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", accountId));
        Intent offer;
        // Other activities may have been started on the application before; skip them until the
        // merge screen's intent, or null once none are left.
        do {
            offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (offer != null && !new Intent(RuntimeEnvironment.getApplication(), MergeNoLoginUserDataActivity.class)
                .getComponent().equals(offer.getComponent()));
        assertNotNull(offer);
        MergeNoLoginUserDataActivity merge = screens.open(MergeNoLoginUserDataActivity.class, offer);
        merge.findViewById(R.id.do_sync).performClick();
        // The tap only queues the merge; run it here with the same extras, as the job would.
        AccountTest.runSync(new Intent("ACTION_MERGE_NO_LOGIN_USER_DATA").putExtra("PARAM_USER_ID", accountId)
                .putExtra("PARAM_MERGE_BY_MODIFY_DATE", true));
        // The success toast is checked only once the screen has finished.
        MineTab.idleUntil(merge::isFinishing);
        assertTrue(ShadowToast.showedToast("合并成功！"));
        // Exactly two records with these amounts must now belong to the account.
        assertEquals(2, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao().queryBuilder()
                .where().eq("cuserid", accountId).and().in("imoney", 66.0, 34.0).countOf());
    }
}
