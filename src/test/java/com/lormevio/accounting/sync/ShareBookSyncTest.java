package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import server.ApiServer;

/** A record the owner adds to a share book reaches a member who joined it with its key. */
@RunWith(RobolectricTestRunner.class)
public class ShareBookSyncTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void memberSeesTheOwnersRecordAfterSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        AccountTest.register("13700137001", "abc123");
        String ownerId = JZApp.getCurrentUserId();
        String booksId = JZApp.getJzNetApi()
                .addShareBook(ownerId, "家庭账本", "#ff7a7a", "1", "2026-12-14 09:00:00", "0")
                .blockingGet().getResult().getBooksId();
        String key = JZApp.getJzNetApi().querySecretKey(ownerId, booksId).blockingGet().getResult().getSecretKey();

        // the owner saves a record in the share book, as the record form does, and syncs
        UserBillType type = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, ownerId, ownerId, 1).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), ownerId, new FundAccount(ownerId + "-1"),
                type.getBillId(), booksId);
        charge.setMoney(25);
        charge.setDate(new Date());
        charge.setMemberCharges(new ArrayList<>(Collections.singletonList(
                new MemberCharge(charge, new Member(ownerId + "-0"), 25))));
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", ownerId));

        // the member, on another phone, joins with the key and syncs
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'bk_%'", null)) {
            while (c.moveToNext()) {
                db.execSQL("delete from " + c.getString(0));
            }
        }
        UserPrefs.putString(context, "userId", null);
        JZApp.setCurrentUser(null);
        AccountTest.register("13700137002", "abc123");
        String memberId = JZApp.getCurrentUserId();
        assertTrue(JZApp.getJzNetApi().joinShareBook(memberId, key).blockingGet().isSuccess());
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", memberId));

        UserCharge got = DBHelper.getInstance(context).getUserChargeDao().queryForId(charge.getChargeId());
        assertNotNull(got);
        assertEquals(booksId, got.getBooksId());
        assertEquals(25, got.getMoney(), 0.001);
    }
}
