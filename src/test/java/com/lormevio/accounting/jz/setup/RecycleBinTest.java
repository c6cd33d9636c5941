/*
 * Saves an expense, deletes it, and restores it from the recycle bin screen, checking the month's
 * total before and after. A second test merges a synced bin entry and restores it, expecting no
 * record restored and no error reaching RxJava's global handler. Both tests use idle() to poll the
 * main looper until the asynchronously loaded state appears.
 */
package com.lormevio.accounting.jz.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A deleted record shows in the recycle bin and is put back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    @Test
    public void deletedRecordIsRestoredFromTheBin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataManager dataManager = DataManager.getInstance();
        // The user read back right after clearing is the one whose books, bill types and ids the
        // rest of this test uses.
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // The first bill type returned for these arguments becomes the record's type, and its name
        // later forms the bin row's title.
        UserBillType lunch = dataManager.getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), lunch.getBillId(), booksId);
        charge.setMoney(32);
        charge.setDate(new Date());
        charge.setMemo("午饭");
        List<MemberCharge> shares = new ArrayList<>();
        // The one member share carries the full 32, so the split matches the charge amount.
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), 32));
        charge.setMemberCharges(shares);
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
        dataManager.getChargeRepository().deleteChargeRecord(context, charge).blockingGet();
        // Index 1 of the month figures must hold this record's amount: 0 once it is deleted here,
        // and 32 after the restore at the end.
        assertEquals(0, dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet()[1], 0.001);

        try (ActivityController<RecycleBinActivity> controller =
                     Robolectric.buildActivity(RecycleBinActivity.class).setup()) {
            RecycleBinActivity activity = controller.get();
            ListView list = (ListView) activity.findViewById(R.id.recycle_list);
            // Polls for at most 100 rounds (about 2 s of sleep) until the bin list has loaded a
            // row.
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                idle();
            }
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            // The title joins the type name and the amount with two decimals, so 32 shows as
            // "<name>-32.00".
            assertEquals(lunch.getName() + "-" + "32.00", ((TextView) row.findViewById(R.id.recycle_title)).getText().toString());

            row.performClick();
            // The row is built again after the click, so the restore button is taken from the view
            // the adapter gives now, not from the one clicked.
            row = list.getAdapter().getView(0, null, list);
            row.findViewById(R.id.recycle_restore).performClick();
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                idle();
            }
            assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
            // The restored entry leaves the bin, so the list is empty again.
            assertEquals(0, list.getAdapter().getCount());
        }
        // Checked after the activity is closed: the restored record counts toward the month again.
        assertEquals(32, dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet()[1], 0.001);
    }

    @Test
    public void syncedEntryOfAnUnknownTypeIsLeftInTheBin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        // a sync brings in an entry of a type this version cannot restore
        RecycleBin.Raw entry = new RecycleBin.Raw();
        entry.rid = UUID.randomUUID().toString();
        entry.userId = user.getUserId();
        entry.type = 4;
        entry.cid = UUID.randomUUID().toString();
        entry.addDate = new Date();
        // The entry carries its add time as its update time too.
        entry.updateTime = entry.addDate;
        // The merge takes the entries as an iterator and must report success before the restore is
        // tried.
        assertTrue(DataManager.getInstance().getRecycleBinService().mergeRecycleBins(context, Collections.singletonList(entry).iterator(), user.getUserId(), 0, 0));

        // what the restore throws and nobody handles
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            // The restore reports how many entries it put back; none for this entry.
            assertEquals(0, (int) DataManager.getInstance().getRecycleBinService().restoreRecycleBin(context, entry.rid).blockingGet());
        } finally {
            // Resetting the handler in finally keeps the collector from catching errors in later
            // tests.
            RxJavaPlugins.setErrorHandler(null);
        }
        // Comparing the list's text makes a failure print any collected errors.
        assertEquals("[]", unhandled.toString());
    }

    /**
     * Sleeps 20 ms so background work can move on, then runs whatever it posted to the main
     * looper; an interrupt is passed on by setting the thread's flag again.
     */
    private static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
