/*
 * Checks that bringing a screen back from the background raises `DataChangedEvent2` on the app's
 * event bus only after more than five minutes away. The test sends one screen to the background
 * twice, and advances the simulated clock between stopping and restarting it.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;

import com.lormevio.accounting.event.DataChangedEvent2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class ReturnFromBackgroundTest {

    @Test
    public void dataIsRefreshedOnlyAfterFiveMinutesAway() {
        List<Object> refreshes = new ArrayList<>();
        // Every event posted while the screen is backgrounded and brought back is collected here.
        // The bus is static, so the subscription is disposed in the finally block.
        Disposable subscription = JZApp.getEBus().toObservable(DataChangedEvent2.class).subscribe(refreshes::add);
        try (ActivityController<WishSuccessActivity> controller =
                     Robolectric.buildActivity(WishSuccessActivity.class).setup()) {
            controller.pause().stop();
            // 200 s away stays under five minutes, so no refresh is expected.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(200));
            controller.restart().resume();
            assertEquals(0, refreshes.size());

            controller.pause().stop();
            // 301 s lies just past five minutes. The count is cumulative, so exactly 1 also
            // confirms that the first return posted nothing.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
            controller.restart().resume();
            assertEquals(1, refreshes.size());
        } finally {
            subscription.dispose();
        }
    }
}
