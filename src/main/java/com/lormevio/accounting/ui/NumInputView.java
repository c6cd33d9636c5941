package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Amount field typed through the app's own number keyboard: it keeps the cursor but never opens
 * the system keyboard. After {@link #setClearTextOnNextChange()} the next key typed replaces the
 * shown amount instead of adding to it (used when a preset amount is shown).
 */
public class NumInputView extends AppCompatEditText {

    private boolean clearOnNextChange;
    private boolean replacing;

    public NumInputView(Context context) {
        this(context, null);
    }

    public NumInputView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public NumInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowSoftInputOnFocus(false);
        addTextChangedListener(new TextWatcher() {
            private CharSequence inserted;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the characters just inserted, but only while a clear is pending and not
                // during the replace below. A deletion captures an empty sequence, which then
                // clears the field.
                inserted = clearOnNextChange && !replacing ? s.subSequence(start, start + count) : null;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inserted == null) {
                    return;
                }
                // The flag is cleared first, and replacing is set around replace(), because
                // replace() calls this watcher again. Example: "100" pending a clear, typing "5"
                // gives "1005", which becomes "5".
                clearOnNextChange = false;
                CharSequence keep = inserted;
                inserted = null;
                replacing = true;
                s.replace(0, s.length(), keep);
                replacing = false;
                setSelection(s.length());
            }
        });
    }

    public void setClearTextOnNextChange() {
        clearOnNextChange = true;
    }

    public void moveCursorToEnd() {
        setSelection(length());
    }
}
