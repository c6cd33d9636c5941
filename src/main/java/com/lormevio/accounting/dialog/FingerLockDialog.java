/*
 * Modal dialog that runs a fingerprint check while shown and closes on success, failure or cancel.
 * The builder-style setters wrap each callback so that it dismisses after running. The overridden
 * setOnDismissListener wraps any listener so that listening stops whenever the dialog closes. A
 * success listener must be set before show, which starts the helper with the wrapped callbacks.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.FingerprintHelper;

public class FingerLockDialog extends Dialog {

    private TextView titleText;
    private FingerprintHelper fingerprintHelper;
    private Runnable successCallback;
    private Runnable failCallback;

    public FingerLockDialog(@NonNull Context context) {
        super(context, R.style.dialog2);

        // Fails fast unless getFingerprintState reports 1, so callers must check support before
        // building the dialog.
        if (FingerprintHelper.getFingerprintState(context) != 1) {
            throw new RuntimeException("finger not support!");
        }

        setContentView(R.layout.view_finger_lock);
        setCanceledOnTouchOutside(false);
        // Installs the stop-listening wrapper even if no dismiss listener is ever set; the helper
        // field is only read when a dismiss happens, so assigning it afterwards works.
        setOnDismissListener(null);
        // Gives failCallback a default that only dismisses, so the helper never receives a null
        // fail callback.
        setOnCheckFailListener(null);
        fingerprintHelper = new FingerprintHelper();
        titleText = (TextView) findViewById(R.id.finger_title);
        findViewById(R.id.finger_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public FingerLockDialog setTitleText(CharSequence message) {
        titleText.setText(message);
        return this;
    }

    /**
     * Null is rejected here, unlike the fail listener; the wrapper runs the callback before
     * dismissing.
     */
    public FingerLockDialog setOnCheckSuccessListener(final Runnable callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Success callback can't be null!");
        }
        this.successCallback = new Runnable() {
            @Override
            public void run() {
                callback.run();
                dismiss();
            }
        };

        return this;
    }

    public FingerLockDialog setOnCheckFailListener(final Runnable callback) {
        this.failCallback = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.run();
                }
                dismiss();
            }
        };
        return this;
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // dismissing may fail once the window is gone; ignored
        }
    }

    @Override
    public void show() {
        // The check comes after super.show, so a missing success listener throws when the dialog
        // is already on screen.
        super.show();
        if (successCallback == null) {
            throw new RuntimeException("setOnCheckSuccessListener not call!");
        }
        fingerprintHelper.startListening(getContext(), successCallback, failCallback);
    }

    /**
     * Replaces rather than adds: each call swaps in a new wrapper, and every wrapper stops the
     * helper before forwarding to the given listener, which may be null.
     */
    @Override
    public void setOnDismissListener(@Nullable final DialogInterface.OnDismissListener listener) {

        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fingerprintHelper.stopListening();
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }
}
