/*
 * Checks the display settings end to end, opening every activity through the Screens rule. A
 * reference text size is read from the about screen first. The amount of a booked record is then
 * checked in the main list, both before and after the thousands-separator switch. A tap at the
 * right end of the size bar sets a scale, which must resize the sample text and be saved under
 * SP_SCALE_TEXT_FACTOR when the screen finishes. A screen opened afterwards must show its text
 * scaled by the same factor.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.accountPage;
import static com.lormevio.accounting.jz.AddRecordTest.texts;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.fundAccount.FundTestSupport;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.TextSizeSeekBar;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import adservice.AdServer;
import server.ApiServer;

/**
 * The display settings: 金额显示千分位 switched on shows the main list's amounts grouped at once, and the largest
 * text size picked on the text size screen (opened from there) shows on the screens opened next.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeTextSizeTest {

    /**
     * Every screen the tests need is opened through open(class, intent), with null for the default
     * intent.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theLargestSizeShowsOnTheNextScreen() {
        // The reference size is read before any scale is chosen and is compared against the same
        // view at the end.
        float before = ((TextView) screens.open(AboutUsActivity.class, null).findViewById(R.id.tv_telephone)).getTextSize();

        View list = mainListWithARecordOf(12345);
        // The list's texts serve as the failure message, so a failed check shows what the rows
        // actually read.
        assertTrue(texts(list), texts(list).contains(" 12345.00"));

        ShowAndCommonActivity settings = screens.open(ShowAndCommonActivity.class, null);
        settings.findViewById(R.id.thousands_separator_switch).performClick();
        // The list is laid out again so its rebound rows pick up the new grouping, turning
        // 12345.00 into 12,345.00.
        FundTestSupport.layout(list);
        assertTrue(texts(list), texts(list).contains(" 12,345.00"));

        settings.findViewById(R.id.change_text_size).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ChangeTextSizeActivity screen = screens.open(ChangeTextSizeActivity.class, open);
        TextSizeSeekBar bar = screen.findViewById(R.id.size_seek_bar);
        // The bar is measured at 1080 px wide and laid out by hand, so its ticks have positions
        // for the touch to hit.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 1080, bar.getMeasuredHeight());
        TextView sample = screen.findViewById(R.id.card_p1);
        float sampleBefore = sample.getTextSize();
        // a tap on the last tick, at the right end of the bar
        long now = SystemClock.uptimeMillis();
        // The touch lands 10 px inside the right padding and 10 px below the top padding, near the
        // last tick.
        float x = 1080 - bar.getPaddingRight() - 10;
        float y = bar.getPaddingTop() + 10;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        float scale = bar.getCurrentTextScale();
        assertTrue(scale > 1.3f);
        // The sample text must grow by exactly the chosen factor, within half a pixel.
        assertEquals(sampleBefore * scale, sample.getTextSize(), 0.5f);

        // Finishing the screen saves the factor and starts the main screen, and both are checked
        // next.
        screen.finish();
        assertEquals(scale, UserPrefs.getFloat(screen, "SP_SCALE_TEXT_FACTOR", 1f), 0.001f);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        float after = ((TextView) screens.open(AboutUsActivity.class, null).findViewById(R.id.tv_telephone)).getTextSize();
        // A freshly opened about screen must show the reference size times the scale.
        assertEquals(before * scale, after, 0.5f);
    }

    /** The main tab's list, opened after an expense of the amount was booked today. */
    private View mainListWithARecordOf(double money) {
        // The API and ad servers are started before the main screen opens and loads.
        ApiServer.start();
        AdServer.start();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // The first expense category (type 1) of the current book is used for the record.
        UserBillType type = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(RuntimeEnvironment.getApplication(), user.getUserId(), booksId, 1).blockingGet().get(0);
        MonthChargesTest.record(user, booksId, type, money, new Date());
        MainActivity main = screens.open(MainActivity.class, null);
        View list = accountPage(main).findViewById(R.id.account_list);
        // Loading is asynchronous, so the test lays out and polls until a ".00" amount appears.
        waitFor(() -> {
            FundTestSupport.layout(list);
            return texts(list).contains(".00");
        });
        return list;
    }
}
