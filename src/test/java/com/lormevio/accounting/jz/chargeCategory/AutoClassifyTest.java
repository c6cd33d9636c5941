package com.lormevio.accounting.jz.chargeCategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Turning on parent categories groups the categories into parents and opens the parent list; a
 * second time it says it was done already.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoClassifyTest {

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String turnOn() {
        try (ActivityController<OpenParentCategoryActivity> screen = Robolectric.buildActivity(OpenParentCategoryActivity.class).setup()) {
            screen.get().findViewById(R.id.btn_auto_classify).performClick();
            waitFor(() -> screen.get().isFinishing());
            assertTrue(screen.get().isFinishing());
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(ParentCategoryListActivity.class.getName(), next.getComponent().getClassName());
            return ShadowToast.getTextOfLatestToast();
        }
    }

    @Test
    public void categoriesGroupedOnce() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        assertTrue(DataManager.getInstance().getParentCategoryService()
                .queryParentCategories(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet().isEmpty());
        assertEquals("智能分类成功", turnOn());
        assertEquals(1, JZApp.getCurrentUser().getCategoryFlag());
        assertFalse(DataManager.getInstance().getParentCategoryService()
                .queryParentCategories(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet().isEmpty());
        assertEquals("已进行过分类", turnOn());
    }
}
