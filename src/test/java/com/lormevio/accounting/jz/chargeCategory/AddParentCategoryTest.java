/*
 * Robolectric test of adding a parent category to the current book by name. addNamed opens the add
 * screen for the given book, enters the name, clicks ok and waits for the expected toast; only
 * when the screen is finishing does it check that the result intent carries a category of that
 * name with RESULT_OK. The test tries an empty name, a new one and the same one again, then counts
 * categories of that name in the service's list for the book.
 */
package com.lormevio.accounting.jz.chargeCategory;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** A parent category added to the book by name; an empty name and a name in use are refused. */
@RunWith(RobolectricTestRunner.class)
public class AddParentCategoryTest {

    private static void addNamed(String booksId, String name, String expectedToast) {
        // The trailing 1 is the same type value used in the query at the end of the test.
        Intent intent = AddParentCategoryActivity.newIntent(RuntimeEnvironment.getApplication(), null, booksId, 1);
        try (ActivityController<AddParentCategoryActivity> screen = Robolectric.buildActivity(AddParentCategoryActivity.class, intent).setup()) {
            ((EditText) screen.get().findViewById(R.id.et_name)).setText(name);
            screen.get().findViewById(R.id.btn_ok).performClick();
            // Waits for exactly the expected toast, not just any toast.
            waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
            // A refused name leaves the screen open with no result, so the result is checked only
            // when it finished.
            if (screen.get().isFinishing()) {
                ParentCategory saved = shadowOf(screen.get()).getResultIntent().getParcelableExtra(AddParentCategoryActivity.paramParentCategory);
                assertEquals(name, saved.getName());
                assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
            }
        }
    }

    @Test
    public void parentCategoryAddedOnce() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        addNamed(booksId, "", "请输入名称");
        addNamed(booksId, "旅行", "创建大类成功");
        // The same name in the same book is refused the second time.
        addNamed(booksId, "旅行", "不能创建同名的大类");

        int named = 0;
        for (ParentCategory c : DataManager.getInstance().getParentCategoryService()
                .queryParentCategories(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet()) {
            if ("旅行".equals(c.getName())) {
                named++;
            }
        }
        // Two attempts with 旅行 left exactly one such category.
        assertEquals(1, named);
    }
}
