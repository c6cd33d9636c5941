package com.lormevio.accounting.jz.shareBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.AddShareBookResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class JoinShareBooksTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void secondUserJoinsTheBookWithTheKeyItsOwnerSees() {
        JZApp.setCurrentUser(user("owner-1"));
        AddShareBookResult book = JZApp.getJzNetApi()
                .addShareBook("owner-1", "家庭账本", "#ff7a7a", "1", "2026-12-14 09:00:00", "0")
                .blockingGet().getResult();
        JZApp.getCurrentUser().getUserExtra().setCurSharebook(new ShareBooks(book.getBooksId()));
        String key = keyShownToCurrentUser();
        assertFalse(key.isEmpty());

        JZApp.setCurrentUser(user("friend-1"));
        try (ActivityController<JoinShareBooksActivity> controller =
                     Robolectric.buildActivity(JoinShareBooksActivity.class).setup()) {
            JoinShareBooksActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_secret_key)).setText(key);
            activity.findViewById(R.id.btn_join).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                idle();
            }
            assertTrue(activity.isFinishing());
            assertEquals("加入账本成功", ShadowToast.getTextOfLatestToast());
        }

        // as a member, the friend now sees the book's key too
        JZApp.getCurrentUser().getUserExtra().setCurSharebook(new ShareBooks(book.getBooksId()));
        assertEquals(key, keyShownToCurrentUser());
    }

    private static String keyShownToCurrentUser() {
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
            for (int i = 0; i < 100 && !"暗号不正确".equals(ShadowToast.getTextOfLatestToast()); i++) {
                idle();
            }
            assertEquals("暗号不正确", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }

    private static User user(String id) {
        User user = new User(id);
        user.setUserExtra(new UserExtra(user));
        return user;
    }

    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
