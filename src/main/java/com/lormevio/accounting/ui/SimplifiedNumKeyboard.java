/*
 * Builds the key grid in code from a table of labels. Every key goes through one click handler
 * that reads the pressed label back from the button. Confirm goes to the listener. The other keys
 * edit the linked input's text at its cursor, and do nothing while no input is set. Each key
 * checks the whole current text, so the amount keeps one point, at most two decimals and a minus
 * sign only in front.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Number pad for a single amount (no sums): digits, a point, a leading minus sign, delete and
 * confirm. Keys go into the {@link NumInputView} at its cursor; a point is typed once (as "0."
 * into an empty field), at most two digits follow it, and the minus sign only leads the amount.
 */
public class SimplifiedNumKeyboard extends LinearLayout implements View.OnClickListener {

    /**
     * Labels double as key identities: onClick matches button text against these constants, so
     * every label must stay unique.
     */
    static final String KEY_DELETE = "删除";
    static final String KEY_CONFIRM = "确定";
    /**
     * Rows are laid out as given. The last row has two keys, and confirm takes weight 3, so it
     * spans the width of three keys above it.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3", KEY_DELETE},
            {"4", "5", "6", "-"},
            {"7", "8", "9", "."},
            {"0", KEY_CONFIRM},
    };
    private static final int DECIMALS = 2;

    private NumInputView inputView;
    private KeyboardListener listener;

    public SimplifiedNumKeyboard(Context context) {
        this(context, null);
    }

    public SimplifiedNumKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            for (String key : row) {
                TextView button = new TextView(context);
                button.setText(key);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                button.setOnClickListener(this);
                float weight = KEY_CONFIRM.equals(key) ? 3f : 1f;
                line.addView(button, new LayoutParams(0, height, weight));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setInputView(NumInputView inputView) {
        this.inputView = inputView;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        String key = ((TextView) v).getText().toString();
        if (KEY_CONFIRM.equals(key)) {
            if (listener != null) {
                listener.onConfirm();
            }
            return;
        }
        if (inputView == null) {
            return;
        }
        Editable text = inputView.getText();
        // getSelectionStart gives -1 when the field has no cursor, so it is clamped to 0.
        int cursor = Math.max(0, inputView.getSelectionStart());
        String current = text.toString();
        if (KEY_DELETE.equals(key)) {
            // Deletes the character before the cursor, like backspace; at position 0 nothing
            // happens.
            if (cursor > 0) {
                text.delete(cursor - 1, cursor);
            }
        } else if ("-".equals(key)) {
            if (!current.startsWith("-")) {
                // Goes in at position 0 whatever the cursor, and only once; pressing it again does
                // not remove it.
                text.insert(0, "-");
            }
        } else if (".".equals(key)) {
            if (!current.contains(".")) {
                // An empty field or a lone minus gets "0.", so "-" becomes "-0."; otherwise the
                // point goes at the cursor.
                boolean noDigits = current.isEmpty() || current.equals("-");
                text.insert(cursor, noDigits ? "0." : ".");
            }
        } else {
            int point = current.indexOf('.');
            // A digit is accepted before the point, or after it while fewer than two decimals
            // exist. With "12.5" (point at 2), 4 - 2 - 1 = 1 < 2, so a digit is allowed. With
            // "12.50" a digit is refused unless the cursor is at or before the point.
            if (point < 0 || cursor <= point || current.length() - point - 1 < DECIMALS) {
                // A cursor at 0 is moved past a leading minus, so digits never go in front of the
                // sign.
                if (current.startsWith("-") && cursor == 0) {
                    cursor = 1;
                }
                text.insert(cursor, key);
            }
        }
    }

    public interface KeyboardListener {
        void onConfirm();
    }
}
