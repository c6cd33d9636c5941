/*
 * Drives the category screens end to end in Robolectric: the parent-category list opens the
 * add-parent screen, a parent named 宠物 is saved, and the list then opens the classify screen,
 * where one unclassified category is moved under the new parent. A click never starts the next
 * activity itself, so each screen is built from the intent its predecessor recorded. Each screen
 * loads its data asynchronously, so `waitFor` polls a condition before every check. The test ends
 * by querying the parent-category service directly, which proves the move reached storage and not
 * only the screen.
 */
package com.lormevio.accounting.jz.chargeCategory;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.JZTabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A parent category added from the parent category list, then a category put under it on the
 * classify screen: the new parent holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassifyCategoryTest {

    /**
     * Reads a laid-out child of the list, so `layout` must run first; the cast assumes each row
     * view is itself a `TextView`.
     */
    private static String textOf(RecyclerView list, int child) {
        return ((TextView) list.getChildAt(child)).getText().toString();
    }

    private static void layout(RecyclerView list) {
        // A RecyclerView adds child views only during layout, so measuring at 480 wide and up to
        // 4000 tall and then laying out is what makes `getChildAt` return rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void categoryPutUnderNewParent() {
        JZApp.setCurrentUser(null);
        // The user and books ids are read after the reset, so the final query looks under the same
        // user and books that the screens used.
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        try (ActivityController<ParentCategoryListActivity> list = Robolectric.buildActivity(ParentCategoryListActivity.class).setup()) {
            RecyclerView parents = (RecyclerView) list.get().findViewById(R.id.rv_category);
            // `before` is taken only after the first load, so the count check further down
            // measures just the added parent and not the initial fill.
            waitFor(() -> parents.getAdapter().getItemCount() > 0);
            int before = parents.getAdapter().getItemCount();

            list.get().findViewById(R.id.btn_add_parent).performClick();
            // Robolectric records the started intent instead of launching it, so the add screen is
            // built here from that intent.
            Intent add = shadowOf(list.get()).getNextStartedActivity();
            try (ActivityController<AddParentCategoryActivity> screen = Robolectric.buildActivity(AddParentCategoryActivity.class, add).setup()) {
                ((EditText) screen.get().findViewById(R.id.et_name)).setText("宠物");
                screen.get().findViewById(R.id.btn_ok).performClick();
                // The screen finishes only after its save, so the list's refresh that follows can
                // include the new parent.
                waitFor(() -> screen.get().isFinishing());
            }
            waitFor(() -> parents.getAdapter().getItemCount() > before);
            assertEquals(before + 1, parents.getAdapter().getItemCount());

            list.get().findViewById(R.id.btn_collect_classify).performClick();
            Intent classify = shadowOf(list.get()).getNextStartedActivity();
            try (ActivityController<CollectCategoryManageActivity> screen = Robolectric.buildActivity(CollectCategoryManageActivity.class, classify).setup()) {
                JZTabLayout tabs = (JZTabLayout) screen.get().findViewById(R.id.tab_pc);
                RecyclerView pool = (RecyclerView) screen.get().findViewById(R.id.rv_un_classify);
                // Both the tabs and the pool fill asynchronously, and reading either one early
                // would find it empty.
                waitFor(() -> tabs.getTabCount() > 0 && pool.getAdapter().getItemCount() > 0);
                // The new parent is the book's only one: its tab is selected and the categories
                // wait in the unclassified pool.
                assertEquals(1, tabs.getTabCount());
                assertEquals("宠物", tabs.getTabAt(0).getText().toString());
                layout(pool);
                String moved = textOf(pool, 0);
                int poolSize = pool.getAdapter().getItemCount();
                // A tap moves the row out of the pool at once, so the count is checked without
                // waiting.
                pool.getChildAt(0).performClick();
                assertEquals(poolSize - 1, pool.getAdapter().getItemCount());
                screen.get().findViewById(R.id.btn_ok).performClick();
                waitFor(() -> screen.get().isFinishing());
                assertTrue(screen.get().isFinishing());

                // The tab's tag carries the parent's id, which ties the stored rows to the parent
                // that was just created.
                String parentId = (String) tabs.getTabAt(0).getTag();
                List<UserBillType> under = DataManager.getInstance().getParentCategoryService()
                        .queryUserBillTypes(RuntimeEnvironment.getApplication(), userId, booksId, parentId, 1).blockingGet();
                // Exactly one category sits under the parent, and its name is the one read from
                // the pool before the tap.
                assertEquals(1, under.size());
                assertEquals(moved, under.get(0).getName());
            }
        }
    }
}
