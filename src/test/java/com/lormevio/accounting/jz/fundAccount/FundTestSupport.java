package com.lormevio.accounting.jz.fundAccount;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeTypeAdapter;
import com.lormevio.accounting.dialog.DateTimePickerDialog;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.Screens;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Lets the app's worker thread and the main looper run until a condition holds; hosts the assets
 * tab and works its kind chooser as a user does.
 */
public final class FundTestSupport {

    private FundTestSupport() {
    }

    /**
     * Polls up to 300 times, 30 ms apart (about 9 seconds), running the main looper's queued work
     * between checks so results posted back from worker threads arrive. It returns at once if the
     * condition already holds, and a timeout fails on the final assert.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The screen the assets tab sits in, as the main screen holds it. */
    public static class AssetsTab extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The container takes the rootView id so the fragment can be added into it.
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.rootView);
            setContentView(container);
            // commitNow makes the fragment's views exist when onCreate returns, before tests look
            // them up.
            getSupportFragmentManager().beginTransaction().add(R.id.rootView, new FundFragment()).commitNow();
        }
    }

    /**
     * Taps 添加 on the assets tab and, in the kind chooser it opens, the kind of that name (a group
     * is opened first when the kind sits under it); returns the add screen the chooser starts.
     */
    public static Intent chooseKind(Screens screens, Activity tab, String... path) {
        // Each name in path is clicked in order. A group name expands its group so the kinds under
        // it can be found.
        tab.findViewById(R.id.add_account).performClick();
        FundAccountTypeActivity chooser = screens.open(FundAccountTypeActivity.class, next(tab));
        ExpandableListView kinds = chooser.findViewById(R.id.fund_type_list);
        for (String kind : path) {
            View row = null;
            // Up to 400 tries, 30 ms apart, for the chooser's list to fill with a row showing the
            // kind.
            for (int i = 0; i < 400 && row == null; i++) {
                idleUntil(() -> true);
                layout(kinds);
                row = rowWithText(kinds, kind);
                if (row == null) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            assertNotNull("no kind " + kind, row);
            // The click position is absolute: the row's index among the shown children plus the
            // first visible position.
            int position = kinds.indexOfChild(row) + kinds.getFirstVisiblePosition();
            kinds.performItemClick(row, position, kinds.getItemIdAtPosition(position));
        }
        // The add screen is the last activity the chooser started.
        return next(chooser);
    }

    /** The screen the activity started last; there must be one. */
    public static Intent next(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // started screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Adds a credit card of the name, billed and due on the days given, from the assets tab. */
    static void addCreditCard(Screens screens, Activity tab, String name, String billDay, String dueDay) {
        AddCreditAccountActivity add = screens.open(AddCreditAccountActivity.class, chooseKind(screens, tab, "信用卡"));
        ((EditText) add.findViewById(R.id.account_name)).setText(name);
        ((EditText) add.findViewById(R.id.credit_quota)).setText("10000");
        ((EditText) add.findViewById(R.id.credit_bill_date)).setText(billDay);
        ((EditText) add.findViewById(R.id.credit_repay_date)).setText(dueDay);
        add.findViewById(R.id.account_save).performClick();
        // The add screen finishes once the card is saved.
        idleUntil(add::isFinishing);
    }

    /**
     * Taps the row with the text in the screen's account list (the assets tab's accounts, an
     * account detail's records) and opens the screen it starts.
     */
    public static <T extends Activity> T openRow(Screens screens, Activity tab, String name, Class<T> screen) {
        ViewGroup rows = tab.findViewById(R.id.account_list);
        // Waits for the row, since the list fills only after loading.
        idleUntil(() -> rowWithText(rows, name) != null);
        rowWithText(rows, name).performClick();
        return screens.open(screen, shadowOf(tab).getNextStartedActivity());
    }

    /**
     * Types an expense of the amount on the record screen the request opens (its first category,
     * the day picked in its calendar) and saves it.
     */
    static void typeSpend(Screens screens, Intent request, String amount, Calendar day) {
        AddRecordActivity screen = screens.open(AddRecordActivity.class, request);
        RecyclerView grid = screen.findViewById(R.id.charge_types);
        idleUntil(() -> {
            layout(grid);
            // Waits until the grid's adapter is on type 1 and its cells are laid out. The first
            // cell is then picked.
            return ((ChargeTypeAdapter) grid.getAdapter()).getType() == 1 && grid.getChildCount() > 0;
        });
        grid.getChildAt(0).performClick();
        screen.findViewById(R.id.account_date_layout).performClick();
        ((DateTimePickerDialog) ShadowDialog.getLatestDialog()).onDatePicked(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // The amount is typed key by key on the screen's keypad. It may hold only digits and '.';
        // any other char indexes KEYS out of range.
        for (char c : amount.toCharArray()) {
            screen.findViewById(c == '.' ? R.id.account_kb_dot : KEYS[c - '0']).performClick();
        }
        screen.findViewById(R.id.account_kb_OK).performClick();
        idleUntil(screen::isFinishing);
    }

    /**
     * Indexed by the digit: KEYS[d] is the key for d.
     */
    private static final int[] KEYS = {R.id.account_kb_0, R.id.account_kb_1, R.id.account_kb_2, R.id.account_kb_3,
            R.id.account_kb_4, R.id.account_kb_5, R.id.account_kb_6, R.id.account_kb_7, R.id.account_kb_8, R.id.account_kb_9};

    /**
     * The row (direct child) of the list that shows the text, after laying the list out at a
     * phone's size; a recycler list is scrolled through as a user does until the row shows.
     */
    public static View rowWithText(ViewGroup list, String text) {
        // Only the rows on screen are children of a RecyclerView, so each adapter position is
        // scrolled to in turn. Any other list is searched once.
        int count = list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null
                ? ((RecyclerView) list).getAdapter().getItemCount() : 1;
        for (int position = 0; position < count; position++) {
            if (list instanceof RecyclerView) {
                ((RecyclerView) list).scrollToPosition(position);
            }
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Bars on both sides match the whole text of one view, so "招行" does not match a
                // row showing "招行信用卡".
                if (texts(list.getChildAt(i)).contains("|" + text + "|")) {
                    return list.getChildAt(i);
                }
            }
        }
        // Returns null when no row shows the text.
        return null;
    }

    /** The text the screen shows in the view of that id, empty while there is no such view. */
    static String shownText(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** The texts of the list's row that shows the name, empty while there is none. */
    static String rowTexts(ViewGroup list, String name) {
        View row = rowWithText(list, name);
        return row == null ? "" : texts(row);
    }

    public static void layout(View view) {
        // Exact phone size of 1080 by 1920, so a list lays out its children even when it is not
        // attached to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The texts shown in the view, each between bars; views that are not shown are left out. */
    public static String texts(View view) {
        // The leading bar puts every text between bars: texts "A" and "B" give "|A|B|".
        StringBuilder out = new StringBuilder("|");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not shown is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
