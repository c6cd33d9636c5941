// Stand-in for the Meiqia customer-service SDK (com.meiqia; proprietary, not served on Maven Central).
package com.meiqia.meiqiasdk.util;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher whose methods do nothing until overridden. */
public abstract class MQSimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
