/*
 * Reports whether the device can unlock by fingerprint, and runs one fingerprint listen at a time
 * through FingerprintManager. The instance keeps the CancellationSignal of its current listen.
 * startListening cancels any earlier listen before starting, and stopListening or a result clears
 * the signal. A callback from a replaced or cancelled listen can therefore be told apart from the
 * current one.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Fingerprint unlock support of the device.
 */
public class FingerprintHelper {

    /**
     * 1 when the device has a fingerprint sensor with at least one fingerprint enrolled, 2 when it
     * has a sensor but no fingerprint, 0 when it has none.
     */
    public static int getFingerprintState(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing service and a missing sensor both count as 0, so callers need not check the
        // device's features first.
        if (manager == null || !manager.isHardwareDetected()) {
            return 0;
        }
        return manager.hasEnrolledFingerprints() ? 1 : 2;
    }

    private CancellationSignal cancellationSignal;

    /**
     * Waits for a finger on the sensor: a recognised one runs success; an error (such as too many
     * attempts) runs fail. A finger that is not recognised leaves the sensor listening.
     */
    public void startListening(Context context, final Runnable success, final Runnable fail) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // With no service, neither callback runs.
        if (manager == null) {
            return;
        }
        // Ends any earlier listen so that only one is active, and only its callbacks can still
        // reach fail.
        stopListening();
        // A final local copy lets the error callback compare itself with the field after the field
        // has been replaced or cleared.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                success.run();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling also delivers an error; the identity and isCanceled tests stop a
                // stopListening call or a newer startListening from running fail for the listen
                // they ended.
                if (cancellationSignal == signal && !signal.isCanceled() && fail != null) {
                    cancellationSignal = null;
                    fail.run();
                }
            }
        }, null);
    }

    /**
     * Does nothing when no listen is active, so it can be called repeatedly.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
