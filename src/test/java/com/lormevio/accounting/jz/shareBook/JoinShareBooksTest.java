/*
 * Runs share-book flows through the UI, against a local ApiServer and AdServer started once for
 * the class. An owner makes a book through the drawer and reads its key from the members screen.
 * An in-memory second user joins with that key and then sees the same key. The owner renames the
 * book and a service query still finds one book with the same id. A wrong key brings a refusal
 * toast. The public static helpers make and find books through MainActivity, and each waits by
 * idling in bounded loops.
 */
package com.lormevio.accounting.jz.shareBook;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.BooksParentListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import adservice.AdServer;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class JoinShareBooksTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before all the tests, so the servers and whatever they hold last across the
        // tests in this class.
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void secondUserJoinsTheBookWithTheKeyItsOwnerSees() {
        JZApp.setCurrentUser(null);
        // A phone number is set on the fresh owner before the main screen opens.
        JZApp.getCurrentUser().setMobileNo("13900139001");
        ShareBooks book;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            book = makeShareBook(main.get(), "家庭共享");
        }
        assertEquals("家庭共享", book.getName());
        assertEquals(JZApp.getCurrentUserId(), book.getAdminId());
        // Read as the owner, from the members screen, while the new book is current.
        String key = keyShownToCurrentUser();
        assertFalse(key.isEmpty());

        // An in-memory user with an extra, not made through the user service; it becomes current
        // for the join.
        JZApp.setCurrentUser(user("friend-1"));
        try (ActivityController<JoinShareBooksActivity> controller =
                     Robolectric.buildActivity(JoinShareBooksActivity.class).setup()) {
            JoinShareBooksActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_secret_key)).setText(key);
            activity.findViewById(R.id.btn_join).performClick();
            // Joining is asynchronous; the screen finishing is the sign of success, and the toast
            // is checked after it.
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
            assertEquals("加入账本成功", ShadowToast.getTextOfLatestToast());
        }

        // as a member, the friend now sees the book's key too
        JZApp.getCurrentUser().getUserExtra().setCurSharebook(new ShareBooks(book.getBooksId()));
        // The same members screen, opened as the friend with the book set current, must show the
        // owner's key.
        assertEquals(key, keyShownToCurrentUser());
    }

    /** The owner renames the book from the drawer (管理, the book, 编辑): the same book, no new one. */
    @Test
    public void theOwnerRenamesTheBookFromTheDrawer() throws Exception {
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser().setMobileNo("13900139002");
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShareBooks book = makeShareBook(main.get(), "家庭共享");
            // Opens the drawer's book manager, so that tapping a shared tile shows the edit
            // dialog.
            main.get().findViewById(R.id.books_manager).performClick();
            idle();
            RecyclerView shared = main.get().findViewById(R.id.account_books_share);
            // The first tile is the book just made, since the owner has no other share book.
            shared.getChildAt(0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_edit).performClick();
            try (ActivityController<AddBookTypeActivity> edit = Robolectric.buildActivity(AddBookTypeActivity.class,
                    shadowOf(main.get()).getNextStartedActivity()).setup()) {
                EditText name = edit.get().findViewById(R.id.add_book_name);
                assertEquals("家庭共享", name.getText().toString());
                name.setText("全家账本");
                edit.get().findViewById(R.id.add_book_save).performClick();
                for (int i = 0; i < 100 && !edit.get().isFinishing(); i++) {
                    idle();
                }
                // The latest toast text is the failure message, so a refused save shows why.
                assertTrue(ShadowToast.getTextOfLatestToast(), edit.get().isFinishing());
            }
            idle();
            List<ShareBooks> books = DataManager.getInstance()
                    .getShareBooksService().getUserShareBooks(main.get(), JZApp.getCurrentUserId()).blockingGet();
            // Exactly one book with the same id shows that the save edited the book and did not
            // make a second one.
            assertEquals(1, books.size());
            assertEquals(book.getBooksId(), books.get(0).getBooksId());
            assertEquals("全家账本", books.get(0).getName());
            // Advances the main looper one second of fake time, so delayed updates reach the
            // current book before its name is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("全家账本", JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());
        }
    }

    /**
     * Makes a share book as its owner does: in the main screen's drawer, "+" on the shared list,
     * 新建, the first kind, the book's name typed and saved; the main screen makes it current.
     */
    public static ShareBooks makeShareBook(MainActivity main, String name) {
        // Taps "+" and 新建 on the drawer's shared list; the returned intent opens the kinds list.
        Intent kindsIntent = sharedListAdd(main, R.id.ll_new_sharebook);
        try (ActivityController<BooksParentListActivity> kinds =
                     Robolectric.buildActivity(BooksParentListActivity.class, kindsIntent).setup()) {
            RecyclerView list = kinds.get().findViewById(R.id.rv_book_parent);
            // Lays out the kinds list so getChildAt(0) exists; without it the first kind tap would
            // hit null.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            list.getChildAt(0).performClick();
            try (ActivityController<AddBookTypeActivity> add = Robolectric.buildActivity(AddBookTypeActivity.class,
                    shadowOf(kinds.get()).getNextStartedActivity()).setup()) {
                ((EditText) add.get().findViewById(R.id.add_book_name)).setText(name);
                add.get().findViewById(R.id.add_book_save).performClick();
                for (int i = 0; i < 100 && !add.get().isFinishing(); i++) {
                    idle();
                }
                assertTrue(ShadowToast.getTextOfLatestToast(), add.get().isFinishing());
            }
            // Saving the book must also finish the kinds screen that opened the form.
            assertTrue(kinds.get().isFinishing());
        }
        idle();
        // The cast assumes the main screen made the new share book current after the idle; any
        // other current book throws ClassCastException.
        return (ShareBooks) JZApp.getCurrentUser().getUserExtra().getAccountBook();
    }

    /** Taps "+" on the drawer's shared list and the choice of its dialog; the screen it opens. */
    public static Intent sharedListAdd(MainActivity main, int choice) {
        // One tile is enough, because the "+" tile shows even with no books.
        RecyclerView shared = sharedList(main, 1);
        // The last child is the "+" tile, whatever books come before it.
        shared.getChildAt(shared.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Intent next;
        // Skips started intents that have no component until it finds one that has one; if it
        // finds none, it returns null.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The drawer, opened, with its list of share books once it shows this many tiles (the last is "+"). */
    public static RecyclerView sharedList(MainActivity main, int tiles) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        RecyclerView shared = main.findViewById(R.id.account_books_share);
        // Lays out again on each of up to 400 idle rounds, since the child count only grows after
        // layout; if the tiles never show, it returns the list as it is.
        for (int i = 0; i < 400 && shared.getChildCount() < tiles; i++) {
            idle();
            shared.measure(0, 0);
            shared.layout(0, 0, 840, 1920);
        }
        return shared;
    }

    /**
     * Each call opens a new members screen for the current user and waits for a non-empty key; on
     * timeout it returns an empty string, which the callers' assertions catch.
     */
    public static String keyShownToCurrentUser() {
        try (ActivityController<AddShareBooksMbActivity> controller =
                     Robolectric.buildActivity(AddShareBooksMbActivity.class).setup()) {
            TextView keyText = controller.get().findViewById(R.id.tv_secret_key);
            for (int i = 0; i < 100 && keyText.getText().length() == 0; i++) {
                idle();
            }
            return keyText.getText().toString();
        }
    }

    @Test
    public void aWrongKeyIsRefused() {
        JZApp.setCurrentUser(user("friend-2"));
        try (ActivityController<JoinShareBooksActivity> controller =
                     Robolectric.buildActivity(JoinShareBooksActivity.class).setup()) {
            JoinShareBooksActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_secret_key)).setText("no-such-key");
            activity.findViewById(R.id.btn_join).performClick();
            // A refusal comes asynchronously, so the loop waits for that toast; the screen must
            // stay open afterwards.
            for (int i = 0; i < 100 && !"暗号不正确".equals(ShadowToast.getTextOfLatestToast()); i++) {
                idle();
            }
            assertEquals("暗号不正确", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }

    /**
     * Gives the user an extra, since the tests read and set the current book through getUserExtra.
     */
    private static User user(String id) {
        User user = new User(id);
        user.setUserExtra(new UserExtra(user));
        return user;
    }
}
