/*
 * Checks that a record an owner adds to a share book reaches a member whose database started
 * empty, once both have synced with the local API server. The owner registers, makes a share book,
 * reads its key, saves a record of 25 through the record form and syncs. Every bk_ table is then
 * emptied and the stored user id cleared to stand for another phone; the member registers, joins
 * with the key and syncs. The member must then get the record with the owner's id, see 25.00 as
 * the month's expense and one matching list row, and see both people on the member list with the
 * owner first and marked as manager.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksTest;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import adservice.AdServer;
import server.ApiServer;

/** A record the owner adds to a share book reaches a member who joined it with its key. */
@RunWith(RobolectricTestRunner.class)
public class ShareBookSyncTest {
    /**
     * Backs screens.open, which the later steps use to open screens outside a try block.
     */
    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServer() {
        // Both local servers start once for the whole class.
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void memberSeesTheOwnersRecordAfterSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        AccountTest.register("13700137001", "abc123");
        String ownerId = JZApp.getCurrentUserId();
        String booksId;
        String key;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            booksId = JoinShareBooksTest.makeShareBook(main.get(), "家庭共享").getBooksId();
            key = JoinShareBooksTest.keyShownToCurrentUser();

            // the owner saves a record in the share book (now the current book) on the record form, and syncs
            try (ActivityController<AddRecordActivity> form = Robolectric.buildActivity(AddRecordActivity.class).setup()) {
                RecyclerView grid = form.get().findViewById(R.id.charge_types);
                TextView account = form.get().findViewById(R.id.account_type);
                // Waits until the category grid has rows and neither the category nor the account
                // label shows its placeholder text, which means the form has loaded; measure and
                // layout each round create the grid's child views.
                for (int i = 0; i < 100 && (grid.getChildCount() == 0 || "记账类型".equals(account.getText().toString())
                        || "选择账户".equals(account.getText().toString())); i++) {
                    idle();
                    grid.measure(0, 0);
                    grid.layout(0, 0, 1080, 1920);
                }
                // The first category, then keys 2 and 5 enter 25, the amount checked on the
                // member's side.
                grid.getChildAt(0).performClick();
                form.get().findViewById(R.id.account_kb_2).performClick();
                form.get().findViewById(R.id.account_kb_5).performClick();
                form.get().findViewById(R.id.account_kb_OK).performClick();
                for (int i = 0; i < 100 && !form.get().isFinishing(); i++) {
                    idle();
                }
                // If the form did not close, the message shows the latest toast, which carries the
                // reason.
                assertTrue(ShadowToast.getTextOfLatestToast(), form.get().isFinishing());
            }
        }
        // Reading the saved record by the share book's id gives its charge id, used later to find
        // the same record on the member's side.
        UserCharge charge = DBHelper.getInstance(context).getUserChargeDao().queryBuilder()
                .where().eq("cbooksid", booksId).queryForFirst();
        assertNotNull(charge);
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", ownerId));

        // the member, on another phone, joins with the key and syncs
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Deleting the rows of every bk_ table empties the app's data but keeps the schema, as on
        // a new install.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'bk_%'", null)) {
            while (c.moveToNext()) {
                db.execSQL("delete from " + c.getString(0));
            }
        }
        // With no stored user id and no current user, register creates a new account instead of
        // reusing the owner's.
        UserPrefs.putString(context, "userId", null);
        JZApp.setCurrentUser(null);
        AccountTest.register("13700137002", "abc123");
        String memberId = JZApp.getCurrentUserId();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            Intent join = JoinShareBooksTest.sharedListAdd(main.get(), R.id.ll_secret_sharebook);
            try (ActivityController<JoinShareBooksActivity> screen =
                         Robolectric.buildActivity(JoinShareBooksActivity.class, join).setup()) {
                ((EditText) screen.get().findViewById(R.id.et_secret_key)).setText(key);
                screen.get().findViewById(R.id.btn_join).performClick();
                for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
                    idle();
                }
                assertEquals("加入账本成功", ShadowToast.getTextOfLatestToast());
            }
        }
        // the join asks for a sync, which the system would run
        AccountTest.runSync(new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", memberId));

        // Looking up the owner's charge id checks that this very record came down, not a copy
        // under a new id.
        UserCharge got = DBHelper.getInstance(context).getUserChargeDao().queryForId(charge.getChargeId());
        assertNotNull(got);
        assertEquals(booksId, got.getBooksId());
        assertEquals(25, got.getMoney(), 0.001);
        // The downloaded record keeps the owner's user id, not the member's.
        assertEquals(ownerId, got.getUserId());

        // the member picks the book in the drawer and taps its head count: the owner (管理员) and the member are listed
        MainActivity main = screens.open(MainActivity.class, null);
        JoinShareBooksTest.sharedList(main, 2).getChildAt(0).performClick();
        TextView count = main.findViewById(R.id.budget_msg);
        TextView spend = main.findViewById(R.id.spend_money);
        // a switch reloads the book's records 160 ms after the tap (MainActivity.handleBookAction), so the clock moves too
        for (int i = 0; i < 400 && !("2人".equals(count.getText().toString()) && "25.00".equals(spend.getText().toString())); i++) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // the month's expense counts the owner's record once, though both members have a copy of its category
        assertEquals("25.00", spend.getText().toString());
        // and the month's list shows the owner's record, as the total counts it
        ListView list = main.findViewById(R.id.account_list);
        // findViewsWithText adds every view whose text contains the given text, ignoring case;
        // exactly one row may match.
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            idle();
            // Laying out the list each round creates its row views so the text search can find
            // them.
            FundTestSupport.layout(list);
            list.findViewsWithText(rows, " 25.00", View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(1, rows.size());
        // Tapping the head count starts the member list screen; screens.open takes the Intent it
        // started.
        count.performClick();
        RecyclerView members = screens.open(ShareBooksMbListActivity.class, shadowOf(main).getNextStartedActivity())
                .findViewById(R.id.rv_members);
        // the avatars come from Picasso, which hands them over after a 200 ms batch
        for (int i = 0; i < 100 && (members.getChildCount() < 2 || ((ImageView) members.getChildAt(1).findViewById(R.id.member_img)).getDrawable() == null); i++) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(2, members.getChildCount());
        assertEquals("13700137001", ((TextView) members.getChildAt(0).findViewById(R.id.member_name)).getText().toString());
        // The first row is the owner, and only its manager label is checked as shown.
        assertTrue(members.getChildAt(0).findViewById(R.id.tv_user_manager).isShown());
        assertEquals("13700137002", ((TextView) members.getChildAt(1).findViewById(R.id.member_name)).getText().toString());
    }
}
