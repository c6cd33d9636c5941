/*
 * Checks that the records in the user's default book move into a second book chosen on the migrate
 * screen. The test saves a second book and one record, opens the migrate screen for the default
 * book, picks the target in the picker dialog and taps next. It then runs the merge sync itself,
 * with the user id and the old and new book ids, and polls until the button shows the success
 * text. Last, every record of the user must carry the new book's id.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.MigrateBookActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** A book's records move into another book picked on the migrate screen. */
@RunWith(RobolectricTestRunner.class)
public class MigrateBookTest {

    @Test
    public void theRecordsOfOneBookMoveIntoTheOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        // The default book is found by the user id itself, so its book id equals userId; this is
        // why userId is passed below as the old book id.
        BooksType daily = DBHelper.getInstance(context).getBooksTypeDao().queryForId(userId);
        BooksType shop = new BooksType(UUID.randomUUID().toString(), "生意账本", 0, "#5a98de", 0);
        shop.setUserId(userId);
        DataManager.getInstance().getBooksTypeService().saveBooksType(context, shop, 0).blockingGet();
        // A record of 18 gives the book being left records, without which the move does not start.
        SyncTest.addRecord(userId, 18);

        try (ActivityController<MigrateBookActivity> controller = Robolectric.buildActivity(MigrateBookActivity.class,
                MigrateBookActivity.newIntent(context, daily)).setup()) {
            MigrateBookActivity activity = controller.get();
            // Lets the screen's asynchronous load finish before the book picker is opened.
            idle();
            activity.findViewById(R.id.rl_choose_book).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            RecyclerView books = picker.findViewById(R.id.rv_books);
            // the book moved from is no choice
            assertEquals(1, books.getAdapter().getItemCount());
            // Measuring and laying out the list at 800 by 800 pixels creates its row views, so
            // getChildAt(0) returns the single target row instead of null.
            books.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            books.layout(0, 0, 800, 800);
            books.getChildAt(0).performClick();
            idle();
            activity.findViewById(R.id.btn_next).performClick();
            // both books picked and the left one has records: the move starts
            assertEquals(View.VISIBLE, activity.findViewById(R.id.merge_progress).getVisibility());
            // The merge runs directly on the test thread with the same user, old book (userId) and
            // new book (the shop book's id) the screen picked.
            AccountTest.runSync(new Intent("ACTION_MERGE_ACCOUNT_BOOK").putExtra("PARAM_USER_ID", userId)
                    .putExtra("PARAM_MERGE_OLD_BOOKID", userId).putExtra("PARAM_MERGE_NEW_BOOKID", shop.getBooksId()));
            // Up to 40 idle rounds for the button text to change to the success text that the
            // assertion below checks.
            for (int i = 0; i < 40 && !"迁移成功".equals(((TextView) activity.findViewById(R.id.btn_next)).getText().toString()); i++) {
                idle();
            }
            assertEquals("迁移成功", ((TextView) activity.findViewById(R.id.btn_next)).getText().toString());
        }
        // Every record the user owns, the 18 one included, must now point at the shop book.
        for (UserCharge charge : DBHelper.getInstance(context).getUserChargeDao().queryForEq("cuserid", userId)) {
            assertEquals(shop.getBooksId(), charge.getBooksId());
        }
    }
}
