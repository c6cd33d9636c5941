/*
 * Drives the amount dialog under Robolectric by clicking keys on its on-screen pad, found by their
 * label text. Then checks the amount field and the value passed to the confirm listener.
 */
package com.lormevio.accounting.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.NumInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single-amount dialog: keys typed on its pad and what confirming hands back. */
@RunWith(RobolectricTestRunner.class)
public class NumAmountDialogTest {

    private NumAmountDialog dialog;
    /**
     * Boxed so it stays null when the listener is never called, which the empty-amount test
     * checks.
     */
    private Double confirmed;

    @Before
    public void setUp() {
        dialog = new NumAmountDialog(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        dialog.setOnAmountListener(new NumAmountDialog.OnAmountListener() {
            @Override
            public void onAmountConfirmed(double amount) {
                confirmed = amount;
            }
        });
        dialog.show();
    }

    /**
     * Depth-first search for the first TextView whose text equals the label. Returns null if there
     * is none, and press then fails with a NullPointerException.
     */
    private static View key(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void press(String... keys) {
        View pad = dialog.findViewById(R.id.num_keyboard);
        for (String k : keys) {
            key(pad, k).performClick();
        }
    }

    @Test
    public void amountKeepsTwoDecimalsAndIsHandedBack() {
        // The expected text holds only if the third decimal 7 is refused: .56, then two deletions
        // leave ".", 9 makes .9, and minus gives -0.9.
        press(".", "5", "6", "7", "删除", "删除", "9", "-");
        assertEquals("-0.9", ((NumInputView) dialog.findViewById(R.id.money)).getText().toString());
        press("确定");
        assertEquals(-0.9, confirmed, 0.0001);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyAmountClosesWithoutAnswer() {
        // Confirming with nothing typed must close the dialog without calling the listener.
        press("确定");
        assertNull(confirmed);
        assertFalse(dialog.isShowing());
    }
}
