/*
 * Drives the add-record amount keyboard through real click events under Robolectric and checks the
 * text it writes into two views. setUp wires one keyboard to an input view, which holds the
 * current number or running result, and to an equation view, which holds the typed sum. press then
 * clicks keys by id in argument order, so each test reads as a key sequence followed by the
 * expected texts.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.lormevio.accounting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The amount keyboard of the add-record screen, pressed key by key. */
@RunWith(RobolectricTestRunner.class)
public class NumKeyboardTest {

    private NumKeyboardView keyboard;
    private NumInputView input;
    private NumEquationView equation;
    /**
     * Counts onSave calls; JUnit builds a new test instance for every test method, so the count
     * starts at zero in each test.
     */
    private int saves;

    @Before
    public void setUp() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        keyboard = new NumKeyboardView(context);
        input = new NumInputView(context);
        equation = new NumEquationView(context);
        keyboard.setInputView(input, equation);
        keyboard.setKeyboardListener(new NumKeyboardView.KeyboardActionListener() {
            @Override
            public void onAddAgain() {
            }

            @Override
            public void onSave() {
                saves++;
            }
        });
    }

    /**
     * Looks each id up in the keyboard's own layout, so an id that layout lacks gives null and
     * performClick throws a NullPointerException.
     */
    private void press(int... ids) {
        for (int id : ids) {
            keyboard.findViewById(id).performClick();
        }
    }

    @Test
    public void sumIsShownAsTypedWithTrailingZerosDropped() {
        // Types 1.5 + 1.5, and the input shows the result as 3, not 3.0.
        press(R.id.account_kb_1, R.id.account_kb_dot, R.id.account_kb_5, R.id.account_kb_plus,
                R.id.account_kb_1, R.id.account_kb_dot, R.id.account_kb_5);
        assertEquals("1.5 + 1.5", equation.getText().toString());
        assertEquals("3", input.getText().toString());

        // Minus and then 20 continue from the running result, so 3 - 20 = -17, and OK fires onSave
        // exactly once.
        press(R.id.account_kb_minus, R.id.account_kb_2, R.id.account_kb_0, R.id.account_kb_OK);
        assertEquals("-17", input.getText().toString());
        assertEquals(1, saves);
    }

    @Test
    public void dotStartsWithZeroAndIsTypedOnce() {
        // A leading dot is shown as 0., the second dot is ignored, and typing 2 then gives 0.2.
        press(R.id.account_kb_dot, R.id.account_kb_dot, R.id.account_kb_2);
        assertEquals("0.2", input.getText().toString());
    }

    @Test
    public void sumShowsOnlyTheTwoDecimalsItAdds() {
        // Only two decimals are kept, so the third 5 of 2.555 is dropped. Delete then removes the
        // second 5, leaving 2.5, and 1 + 2.5 = 3.5.
        press(R.id.account_kb_1, R.id.account_kb_plus, R.id.account_kb_2, R.id.account_kb_dot,
                R.id.account_kb_5, R.id.account_kb_5, R.id.account_kb_5, R.id.account_kb_delete);
        assertEquals("1 + 2.5", equation.getText().toString());
        assertEquals("3.5", input.getText().toString());
    }

    @Test
    public void longPressOnDeleteClearsTheSum() {
        press(R.id.account_kb_7, R.id.account_kb_plus, R.id.account_kb_8);
        assertTrue(keyboard.hasItems());
        // A long click, unlike a short one, empties both views at once and puts the keyboard back
        // into input mode.
        keyboard.findViewById(R.id.account_kb_delete).performLongClick();
        assertEquals("", input.getText().toString());
        assertEquals("", equation.getText().toString());
        assertEquals(NumKeyboardView.TYPE_INPUT, keyboard.getEditType());
    }
}
