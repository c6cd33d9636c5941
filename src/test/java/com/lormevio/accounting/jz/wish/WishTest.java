/*
 * Robolectric test of a savings wish. The wish is added on the record screen, opened from the list
 * into the detail screen, and filled by two deposits until its target is reached. Each step that
 * writes storage finishes asynchronously, so waitFor idles the main looper until a text view shows
 * the expected line. The intent captured from the list click carries the wish into the detail
 * screen, and the final check reads the saved amount back from the wish service.
 */
package com.lormevio.accounting.jz.wish;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WishSuccessActivity;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WishTest {

    @Test
    public void aWishIsCreatedAndSavedTowardUntilReached() {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        // Declared outside the try so the intent started by the list row outlives the record
        // screen's controller.
        Intent detail;
        try (ActivityController<WishRecordActivity> controller =
                     Robolectric.buildActivity(WishRecordActivity.class).setup()) {
            WishRecordActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.et_wish_name)).setText("旅行");
            ((EditText) activity.findViewById(R.id.et_wish_money)).setText("500");
            activity.findViewById(R.id.btn_add_wish).performClick();
            LinearLayout list = activity.findViewById(R.id.wish_list);
            // The new row appears only after the save completes, so the loop idles up to 100 times
            // while the list is empty.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            // The row shows saved over target with two decimals: the typed 500 becomes 500.00, and
            // nothing is saved yet.
            assertEquals("旅行  0.00/500.00", ((TextView) list.getChildAt(0)).getText().toString());
            list.getChildAt(0).performClick();
            detail = shadowOf(activity).getNextStartedActivity();
        }

        try (ActivityController<WishDetailActivity> controller =
                     Robolectric.buildActivity(WishDetailActivity.class, detail).setup()) {
            WishDetailActivity activity = controller.get();
            TextView saved = activity.findViewById(R.id.tv_wish_saved);
            waitFor(saved, "已存0.00 / 目标500.00");
            // 300 and then 200 add up to the 500 target. The success screen is expected only after
            // the second deposit, when saved equals target.
            save(activity, "300");
            waitFor(saved, "已存300.00 / 目标500.00");
            save(activity, "200");
            waitFor(saved, "已存500.00 / 目标500.00");
            Intent success = shadowOf(activity).getNextStartedActivity();
            assertNotNull(success);
            assertEquals(WishSuccessActivity.class.getName(), success.getComponent().getClassName());
        }
        // The user was created fresh, so the first wish returned is the one made above. The 0.001
        // delta allows for floating-point rounding.
        assertEquals(500.0, DataManager.getInstance().getWishService()
                .getWishDatas(RuntimeEnvironment.getApplication(), user.getUserId()).blockingGet().get(0).getSavedMoney(), 0.001);
    }

    private static void save(WishDetailActivity activity, String money) {
        ((EditText) activity.findViewById(R.id.et_save_money)).setText(money);
        activity.findViewById(R.id.btn_save).performClick();
    }

    /**
     * contentEquals compares directly with the CharSequence the view holds on each of up to 100
     * rounds. The final assertion gives a readable failure if the text never arrives.
     */
    private static void waitFor(TextView view, String text) {
        for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
            idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
