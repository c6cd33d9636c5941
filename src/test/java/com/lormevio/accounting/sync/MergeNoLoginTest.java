/*
 * Tests that records kept while logged out are offered for merging after login and moved into the
 * account. Each test registers an account through the MineTab helpers and logs out with
 * AccountTest.runSync, which leaves a different guest user current. It adds guest data, logs back
 * in, and runs the sync intents itself instead of waiting for a scheduler. mergeOffer then
 * searches the started activities for the merge screen.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.jz.DataSyncActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.chargeCategory.AddParentCategoryActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adservice.AdServer;
import server.ApiServer;

/** Records made before logging in are offered for merging at login and go to the account. */
@RunWith(RobolectricTestRunner.class)
public class MergeNoLoginTest {
    /**
     * Each test registers its own phone number, so the two tests do not sign up the same account.
     */
    private static final String PHONE = "13600136000";
    private static final String PULLER = "13600136001";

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
        // Logging out makes a new guest user current; the assert below proves its id differs from
        // the account's.
        AccountTest.runSync(new Intent("ACTION_DO_LOGOUT"));
        String guestId = JZApp.getCurrentUserId();
        assertNotEquals(accountId, guestId);
        // Guest amounts 66 and 34 let the final check find these records among the account's.
        SyncTest.addRecord(guestId, 66);
        SyncTest.addRecord(guestId, 34);

        MineTab.logIn(screens, mine, PHONE, "abc123");
        assertEquals(accountId, JZApp.getCurrentUserId());
        // the sync the login handed to the job scheduler, run as the system runs it, offers the merge
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", accountId));
        Intent offer = mergeOffer();
        assertNotNull(offer);
        MergeNoLoginUserDataActivity merge = screens.open(MergeNoLoginUserDataActivity.class, offer);
        merge.findViewById(R.id.do_sync).performClick();
        // The merge the click requests is run directly with a modify-date flag, the same way the
        // system would run it.
        AccountTest.runSync(new Intent("ACTION_MERGE_NO_LOGIN_USER_DATA").putExtra("PARAM_USER_ID", accountId)
                .putExtra("PARAM_MERGE_BY_MODIFY_DATE", true));
        // The merge screen finishing marks the merge as complete.
        MineTab.idleUntil(merge::isFinishing);
        assertTrue(ShadowToast.showedToast("合并成功！"));
        // Counting the account's charges of 66 or 34 gives 2 only if both guest records now belong
        // to the account.
        assertEquals(2, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao().queryBuilder()
                .where().eq("cuserid", accountId).and().in("imoney", 66.0, 34.0).countOf());
    }

    @Test
    public void aGuestsRecordsAndCategoryOutlastTheAccountPullingAllItsData() throws Exception {
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        mine = MineTab.backFromLogin(mine, MineTab.register(screens, mine, PULLER, "abc123"));
        String accountId = JZApp.getCurrentUserId();
        AccountTest.runSync(new Intent("ACTION_DO_LOGOUT"));
        String guestId = JZApp.getCurrentUserId();
        SyncTest.addRecord(guestId, 66);
        AddParentCategoryActivity add = screens.open(AddParentCategoryActivity.class, AddParentCategoryActivity
                .newIntent(RuntimeEnvironment.getApplication(), null, guestId, 1));
        ((EditText) add.findViewById(R.id.et_name)).setText("旅行");
        add.findViewById(R.id.btn_ok).performClick();
        MineTab.idleUntil(add::isFinishing);
        // The guest category's version is taken before login so a later pull or sync that rewrites
        // it shows up.
        long categoryVersion = guestCategory(guestId).version;

        // the account pulls all its data on the data sync screen, then syncs as usual
        MineTab.logIn(screens, mine, PULLER, "abc123");
        DataSyncActivity sync = screens.open(DataSyncActivity.class, null);
        sync.findViewById(R.id.sync_pull).performClick();
        // Confirms the pull in the dialog by finding its button text in the dialog's view tree.
        MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即拉取").performClick();
        // Runs the full re-pull first and then the usual sync, matching the order the screen
        // triggers.
        AccountTest.runSync(new Intent("ACTION_REPULL_ALL_DATA").putExtra("PARAM_USER_ID", accountId));
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", accountId));
        // the guest's record is still offered for merging, and the guest's category kept its version
        assertNotNull(mergeOffer());
        assertEquals(categoryVersion, (long) guestCategory(guestId).version);
    }

    /** The merge screen the sync started, if it started one. */
    private static Intent mergeOffer() {
        // Drains started activities until one targets the merge screen, returning null when none
        // is left; skipped entries are consumed and cannot be read again.
        Intent offer;
        do {
            offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (offer != null && !new Intent(RuntimeEnvironment.getApplication(), MergeNoLoginUserDataActivity.class)
                .getComponent().equals(offer.getComponent()));
        return offer;
    }

    private static ParentCategory.Raw guestCategory(String guestId) throws Exception {
        // Reads the raw row of the category the guest added; queryForFirst gives null if there is
        // none, so the caller's version read would fail.
        return (ParentCategory.Raw) DBHelper.getInstance(RuntimeEnvironment.getApplication()).getRawDao(ParentCategory.Raw.class)
                .queryBuilder().where().eq("cuserid", guestId).and().eq("cname", "旅行").queryForFirst();
    }
}
