/*
 * Robolectric test of grouping categories into parents. turnOn opens the opening screen, clicks
 * auto classify, waits for it to finish, checks it started the parent list, keeps that intent and
 * returns the latest toast. The test runs turnOn twice, then opens the parent list from the first
 * kept intent and, for its first two rows, checks the category screen each row opens against the
 * row's name and count.
 */
package com.lormevio.accounting.jz.chargeCategory;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Turning on parent categories groups the categories into parents and opens the parent list, where
 * each parent opens the screen that lists its categories; a second time it says it was done
 * already.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoClassifyTest {

    /**
     * getNextStartedActivity gives null if nothing was started, and the class check would then
     * fail with an exception.
     */
    private static String turnOn(List<Intent> opened) {
        try (ActivityController<OpenParentCategoryActivity> screen = Robolectric.buildActivity(OpenParentCategoryActivity.class).setup()) {
            screen.get().findViewById(R.id.btn_auto_classify).performClick();
            waitFor(() -> screen.get().isFinishing());
            assertTrue(screen.get().isFinishing());
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(ParentCategoryListActivity.class.getName(), next.getComponent().getClassName());
            opened.add(next);
            return ShadowToast.getTextOfLatestToast();
        }
    }

    @Test
    public void categoriesGroupedOnceAndEachParentListsItsOwn() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        // No parent categories exist before the first grouping.
        assertTrue(DataManager.getInstance().getParentCategoryService()
                .queryParentCategories(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet().isEmpty());
        List<Intent> opened = new ArrayList<>();
        assertEquals("智能分类成功", turnOn(opened));
        // After grouping, the user's category flag is 1.
        assertEquals(1, JZApp.getCurrentUser().getCategoryFlag());
        List<ParentCategory> parents = DataManager.getInstance().getParentCategoryService()
                .queryParentCategories(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet();
        // At least two parents are needed for the two rows checked below.
        assertTrue(parents.size() >= 2);
        // The second run still opens the parent list, but its toast says grouping was done
        // already.
        assertEquals("已进行过分类", turnOn(opened));

        // the first two parents on the list the grouping opened: each one's screen lists its categories
        try (ActivityController<ParentCategoryListActivity> list =
                     Robolectric.buildActivity(ParentCategoryListActivity.class, opened.get(0)).setup()) {
            RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.rv_category);
            waitFor(() -> rows.getAdapter().getItemCount() > 2);
            // An exact 1080 width and up to 4000 height make the RecyclerView lay out its child
            // rows, which getChildAt reads.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            rows.layout(0, 0, 1080, 4000);
            for (int i = 0; i < 2; i++) {
                String row = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
                rows.getChildAt(i).performClick();
                try (ActivityController<CategoryManageActivity> screen = Robolectric.buildActivity(CategoryManageActivity.class,
                        shadowOf(list.get()).getNextStartedActivity()).setup()) {
                    RecyclerView categories = (RecyclerView) screen.get().findViewById(R.id.rv_bill_list);
                    TextView name = (TextView) screen.get().findViewById(R.id.tv_name);
                    waitFor(() -> categories.getAdapter().getItemCount() > 0 && name.length() > 0);
                    // a row reads "name（count）"
                    assertEquals(row, name.getText() + "（" + categories.getAdapter().getItemCount() + "）");
                }
            }
        }
    }
}
