/*
 * Robolectric test that WishSuccessActivity shows its fixed message, adds itself to BaseActivity's
 * list of activities, and starts finishing when its ok button is clicked.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WishSuccessActivityTest {

    @Test
    public void showsTheMessageAndClosesOnOk() {
        // try-with-resources closes the controller when the block ends, whether the assertions
        // pass or fail.
        try (ActivityController<WishSuccessActivity> controller =
                     Robolectric.buildActivity(WishSuccessActivity.class).setup()) {
            WishSuccessActivity activity = controller.get();
            TextView text = activity.findViewById(R.id.text);
            assertEquals("心愿目标金额已达成～", text.getText().toString());
            assertTrue(BaseActivity.getActivities().contains(activity));

            activity.findViewById(R.id.ok).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
