/*
 * Runs the book screens under Robolectric and checks the stored data through DataManager, not only
 * the screen. Background work is awaited with waitFor, which sleeps and drains the main looper in
 * turns. Lists are measured and laid out by hand so RecyclerView creates rows to click.
 * Robolectric does not launch started activities, so each next screen is built from the recorded
 * intent, and results are fed back with receiveResult. The second test opens screens through the
 * Screens rule and runs against local API and ad servers.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.service.DataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import adservice.AdServer;
import io.reactivex.disposables.Disposable;
import server.ApiServer;

/**
 * A second book: its kind picked from the kinds list, an empty name refused, its colours picked,
 * saved under a typed name (posted for the main screen to switch to), then renamed on the edit screen;
 * a second book picked in the main screen's drawer takes the records typed next, and is deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBookTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Sleeps 20 ms, then runs pending main-thread tasks, for up to 500 rounds or about 10 seconds;
     * the sleep gives background threads time to post their results. It returns quietly on
     * timeout, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception clears.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Loads the user's books and returns the first one with exactly this name, or null when none
     * matches.
     */
    private static BooksType storedBook(String userId, String name) {
        for (BooksType b : DataManager.getInstance().getBooksTypeService()
                .getBooksTypes(RuntimeEnvironment.getApplication(), userId).blockingGet()) {
            if (name.equals(b.getName())) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void secondBookAddedAndRenamed() {
        JZApp.setCurrentUser(null);
        // The id of the user read back after the reset is used for every lookup below.
        String userId = JZApp.getCurrentUser().getUserId();
        List<BookActionEvent> events = new ArrayList<>();
        // Collects every book event posted during the test; disposed at the end.
        Disposable sub = JZApp.getEBus().toObservable(BookActionEvent.class).subscribe(events::add);
        try (ActivityController<BooksParentListActivity> kinds = Robolectric.buildActivity(BooksParentListActivity.class,
                BooksParentListActivity.newIntent(RuntimeEnvironment.getApplication(), -1, false, false)).setup()) {
            RecyclerView list = (RecyclerView) kinds.get().findViewById(R.id.rv_book_parent);
            // Without a measure and layout pass the RecyclerView has no child views to click.
            // Child 1 is the kind whose parent type is checked as 1 below.
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            list.getChildAt(1).performClick();
            Intent add = shadowOf(kinds.get()).getNextStartedActivity();
            try (ActivityController<AddBookTypeActivity> screen = Robolectric.buildActivity(AddBookTypeActivity.class, add).setup()) {
                screen.get().findViewById(R.id.add_book_save).performClick();
                assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
                assertFalse(screen.get().isFinishing());
                ((EditText) screen.get().findViewById(R.id.add_book_name)).setText("小店");
                screen.get().findViewById(R.id.add_book_color).performClick();
                Intent pick = shadowOf(screen.get()).getNextStartedActivity();
                try (ActivityController<ColorCardListActivity> colors = Robolectric.buildActivity(ColorCardListActivity.class, pick).setup()) {
                    GridView grid = (GridView) colors.get().findViewById(R.id.color_grid);
                    // Picks grid position 2; the stored colour is checked below against element 2
                    // of books_funds_card_color.
                    grid.performItemClick(grid, 2, 2);
                    assertTrue(colors.get().isFinishing());
                    // The colour screen's result is handed to the add screen by hand, because
                    // Robolectric does not deliver it.
                    shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(colors.get()).getResultIntent());
                }
                screen.get().findViewById(R.id.add_book_save).performClick();
                waitFor(() -> screen.get().isFinishing());
                assertTrue(screen.get().isFinishing());
            }
            // The kinds list closes once the book is saved.
            assertTrue(kinds.get().isFinishing());
        }
        BooksType added = storedBook(userId, "小店");
        assertNotNull(added);
        assertEquals(1, added.getParentType());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.books_funds_card_color)[2], added.getColor());
        // The last book event must carry action 6 and the new book's id.
        assertEquals(6, events.get(events.size() - 1).action);
        assertEquals(added.getBooksId(), events.get(events.size() - 1).book.getBooksId());

        // Opened with the stored book, the screen fills the name field from it.
        Intent edit = AddBookTypeActivity.newIntent(RuntimeEnvironment.getApplication(), added, false, added.getParentType(), 1);
        try (ActivityController<AddBookTypeActivity> screen = Robolectric.buildActivity(AddBookTypeActivity.class, edit).setup()) {
            EditText name = (EditText) screen.get().findViewById(R.id.add_book_name);
            assertEquals("小店", name.getText().toString());
            name.setText("店铺");
            screen.get().findViewById(R.id.add_book_save).performClick();
            waitFor(() -> screen.get().isFinishing());
        }
        assertNotNull(storedBook(userId, "店铺"));

        // A second book under a name in use is refused.
        Intent again = AddBookTypeActivity.newIntent(RuntimeEnvironment.getApplication(), null, false, 2, 0);
        try (ActivityController<AddBookTypeActivity> screen = Robolectric.buildActivity(AddBookTypeActivity.class, again).setup()) {
            ((EditText) screen.get().findViewById(R.id.add_book_name)).setText("店铺");
            screen.get().findViewById(R.id.add_book_save).performClick();
            waitFor(() -> "账本名称已存在".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("账本名称已存在", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.get().isFinishing());
        }
        // The rename replaced the old name rather than adding a second book, and the refused
        // duplicate added none.
        assertEquals(null, storedBook(userId, "小店"));
        sub.dispose();
    }

    @Test
    public void secondBookSwitchedToAndDeleted() {
        ApiServer.start();
        AdServer.start();
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUser().getUserId();
        // Adds the second book straight on the add screen, with parent type 1, without going
        // through the kinds list.
        AddBookTypeActivity add = screens.open(AddBookTypeActivity.class,
                AddBookTypeActivity.newIntent(RuntimeEnvironment.getApplication(), null, false, 1, 0));
        ((EditText) add.findViewById(R.id.add_book_name)).setText("小店");
        add.findViewById(R.id.add_book_save).performClick();
        waitFor(add::isFinishing);
        BooksType shop = storedBook(userId, "小店");

        MainActivity main = screens.open(MainActivity.class, null);
        // the drawer's list (the drawer panel is the layout's second child; the account tab has a view under the same id)
        RecyclerView books = ((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1).findViewById(R.id.account_books);
        // Measure and layout run again inside the wait because the list fills in the background;
        // the wait ends once more than two tiles are laid out.
        waitFor(() -> {
            books.measure(0, 0);
            books.layout(0, 0, 1080, 2000);
            return books.getChildCount() > 2;
        });
        tile(books, "小店").performClick();
        // The switch is awaited, then asserted, so a timeout fails on the line below.
        waitFor(() -> shop.getBooksId().equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId()));
        assertEquals(shop.getBooksId(), JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());

        // A record saved on the record form now goes to the second book.
        AddRecordActivity form = screens.open(AddRecordActivity.class, null);
        RecyclerView grid = form.findViewById(R.id.charge_types);
        waitFor(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() > 0;
        });
        grid.getChildAt(0).performClick();
        TextView account = form.findViewById(R.id.account_type);
        // the form's account is read in the background
        waitFor(() -> !"记账类型".equals(account.getText().toString()) && !"选择账户".equals(account.getText().toString()));
        // Types 8 and confirms, which should save a record of 8 to the now current book.
        form.findViewById(R.id.account_kb_8).performClick();
        form.findViewById(R.id.account_kb_OK).performClick();
        waitFor(form::isFinishing);
        // If the form stays open, the failure message shows the latest toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), form.isFinishing());
        // Element 1 of the month's totals is 8 in the second book and 0 in the daily book, whose
        // id is the user id.
        assertEquals(8, DataManager.getInstance().getChargeService().getMonthInOut(form, userId,
                shop.getBooksId(), new Date()).blockingGet()[1], 0.001);
        assertEquals(0, DataManager.getInstance().getChargeService().getMonthInOut(form, userId,
                userId, new Date()).blockingGet()[1], 0.001);

        // Deleted from the book list's manage mode; the daily book is current again.
        main.findViewById(R.id.books_manager).performClick();
        books.measure(0, 0);
        books.layout(0, 0, 1080, 2000);
        // Laid out again after manage mode is turned on; tapping the tile then opens the dialog
        // that holds the delete action.
        tile(books, "小店").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_delete).performClick();
        waitFor(() -> userId.equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId()));
        assertEquals(null, storedBook(userId, "小店"));
        assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
    }

    /**
     * Finds the tile whose name, with newlines removed, equals the given name; a missing book
     * fails the test with an AssertionError naming it.
     */
    private static View tile(RecyclerView books, String name) {
        for (int i = 0; i < books.getChildCount(); i++) {
            TextView text = books.getChildAt(i).findViewById(R.id.account_name);
            // the tile writes the name top to bottom, a character a line
            if (name.equals(text.getText().toString().replace("\n", ""))) {
                return books.getChildAt(i);
            }
        }
        throw new AssertionError("no book " + name);
    }
}
