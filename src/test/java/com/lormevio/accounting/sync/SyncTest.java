/*
 * Checks that sync uploads a user's records and a fresh install gets them back. The test
 * registers, adds two records through the charge repository, forces a sync and checks the sync
 * screen shows a last-sync line. It then empties every bk_ table, clears the logged-in user, logs
 * in again with the same phone and password, syncs, and expects both records back. addRecord is
 * shared with MigrateBookTest, which uses it to give a book records.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.DataSyncActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import server.ApiServer;

/** Sync sends two records; a fresh install logged in as the same user gets them back. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String PHONE = "13900139000";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void twoRecordsComeBackOnAFreshInstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        AccountTest.register(PHONE, "abc123");
        String userId = JZApp.getCurrentUserId();
        addRecord(userId, 12);
        addRecord(userId, 30);
        // The first sync uploads the two records of 12 and 30 for this user.
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", userId));
        // the sync screen tells when the data was last synced
        try (ActivityController<DataSyncActivity> screen = Robolectric.buildActivity(DataSyncActivity.class).setup()) {
            TextView last = screen.get().findViewById(R.id.sync_last_date);
            // Up to 60 idle rounds for the label to start with the last-sync prefix the assertion
            // checks.
            for (int i = 0; i < 60 && !last.getText().toString().startsWith("最后同步日期"); i++) {
                idle();
            }
            assertTrue(last.getText().toString().startsWith("最后同步日期"));
        }

        // a fresh install: an empty database and no one logged in
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Names are collected and the cursor closed before any delete runs.
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'bk_%'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : tables) {
            db.execSQL("delete from " + table);
        }
        // Clearing the stored user id and the current user leaves no one logged in, as on a new
        // install.
        UserPrefs.putString(context, "userId", null);
        JZApp.setCurrentUser(null);
        // The wipe must leave no records, so a count of two later can only come from the download.
        assertEquals(0, countRecords(userId));

        AccountTest.logIn(PHONE, "abc123");
        // Logging in with the same phone must restore the same user id, which the sync intent and
        // the count below both use.
        assertEquals(userId, JZApp.getCurrentUserId());
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", userId));
        assertEquals(2, countRecords(userId));
    }

    private static long countRecords(String userId) throws Exception {
        // Counts the user's records, leaving out rows whose operatortype is 2.
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserChargeDao().queryBuilder()
                .where().eq("cuserid", userId).and().ne("operatortype", 2).countOf();
    }

    /**
     * Saves one record of the given amount for the user and blocks until it is stored. It takes
     * the first bill type the service returns for (userId, userId, 1), the fund account userId +
     * "-1", today's date and a single member share to member userId + "-0" carrying the whole
     * amount; addRecord(id, 12) stores a record of 12 with one share of 12.
     */
    static void addRecord(String userId, double money) {
        Context context = RuntimeEnvironment.getApplication();
        UserBillType type = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, userId, userId, 1).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), userId, new FundAccount(userId + "-1"),
                type.getBillId(), userId);
        charge.setMoney(money);
        charge.setDate(new Date());
        // The single share is wrapped in an ArrayList so the list the record holds can be changed.
        charge.setMemberCharges(new ArrayList<>(Collections.singletonList(
                new MemberCharge(charge, new Member(userId + "-0"), money))));
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
    }
}
