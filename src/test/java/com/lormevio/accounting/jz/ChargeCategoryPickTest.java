/*
 * Opens the reimbursement category picker with the current book's expense categories and switches
 * it to edit mode. A tap on its last row opens the add-category screen, where a new category is
 * saved. That screen's result is handed back to the picker, which must finish with the new
 * category in its result under EXTRA_USER_BILL.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The category picker of a reimbursement: a category added in its edit mode comes back as the
 * chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeCategoryPickTest {

    @Test
    public void addedCategoryIsChosen() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // The expense categories (type 1) supply both the picker's initial choice and the row
        // count to wait for.
        List<UserBillType> types = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(RuntimeEnvironment.getApplication(), userId, booksId, 1).blockingGet();
        Intent intent = ChargeCategoryActivity.newIntent(RuntimeEnvironment.getApplication(), types.get(0), "ExpenseEditActivity");
        try (ActivityController<ChargeCategoryActivity> picker = Robolectric.buildActivity(ChargeCategoryActivity.class, intent).setup()) {
            RecyclerView list = (RecyclerView) picker.get().findViewById(R.id.charge_type);
            // Rows load asynchronously; the wait ends when there is one adapter item per category.
            waitFor(() -> list.getAdapter().getItemCount() == types.size());
            TextView edit = (TextView) picker.get().findViewById(R.id.tv_edit);
            edit.performClick();
            // Edit mode is confirmed by the button's label changing to the done text.
            assertEquals("完成", edit.getText().toString());
            // A 20000 px height lets the RecyclerView create every row as a child, so the last
            // child is the list's real last row.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, 20000);
            // In edit mode the last row starts the add screen for a result, which is read back on
            // the next line.
            list.getChildAt(list.getChildCount() - 1).performClick();
            Intent add = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
            try (ActivityController<AddUserBillTypeActivity> screen = Robolectric.buildActivity(AddUserBillTypeActivity.class, add).setup()) {
                ((EditText) screen.get().findViewById(R.id.bill_type_name)).setText("团建");
                screen.get().findViewById(R.id.bill_type_save).performClick();
                waitFor(() -> screen.get().isFinishing());
                // The two activities are built separately, so the add screen's result is passed to
                // the picker by hand with the same request intent.
                shadowOf(picker.get()).receiveResult(add, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
            }
            // Receiving the new category makes the picker finish with it as its result.
            assertTrue(picker.get().isFinishing());
            UserBillType chosen = shadowOf(picker.get()).getResultIntent().getParcelableExtra(ChargeCategoryActivity.EXTRA_USER_BILL);
            assertEquals("团建", chosen.getName());
        }
    }
}
