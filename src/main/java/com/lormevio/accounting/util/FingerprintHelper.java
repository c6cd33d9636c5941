package com.lormevio.accounting.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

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
        if (manager == null || !manager.isHardwareDetected()) {
            return 0;
        }
        return manager.hasEnrolledFingerprints() ? 1 : 2;
    }
}
