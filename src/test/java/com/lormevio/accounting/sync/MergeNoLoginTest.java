package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/** Records made before logging in are merged into the account on the merge screen. */
@RunWith(RobolectricTestRunner.class)
public class MergeNoLoginTest {
    private static final String PHONE = "13600136000";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void aGuestsRecordIsMergedIntoTheAccount() throws Exception {
        JZApp.setCurrentUser(null);
        AccountTest.register(PHONE, "abc123");
        String accountId = JZApp.getCurrentUserId();
        AccountTest.runSync(new Intent("ACTION_DO_LOGOUT"));
        String guestId = JZApp.getCurrentUserId();
        assertNotEquals(accountId, guestId);
        SyncTest.addRecord(guestId, 66);

        AccountTest.logIn(PHONE, "abc123");
        assertEquals(accountId, JZApp.getCurrentUserId());
        try (ActivityController<MergeNoLoginUserDataActivity> merge =
                     Robolectric.buildActivity(MergeNoLoginUserDataActivity.class).setup()) {
            merge.get().findViewById(R.id.do_sync).performClick();
            AccountTest.runSync(new Intent("ACTION_MERGE_NO_LOGIN_USER_DATA").putExtra("PARAM_USER_ID", accountId)
                    .putExtra("PARAM_MERGE_BY_MODIFY_DATE", true));
        }
        assertEquals(1, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao().queryBuilder()
                .where().eq("cuserid", accountId).and().eq("imoney", 66.0).countOf());
    }
}
