// Stand-in for the device-compatibility helper (com.thirdparty.device.DeviceCompat): a plain
// device with no known quirks.
package com.thirdparty.device;

/** Answers questions about the quirks of the device the app runs on. */
public class DeviceCompat {
    private static final DeviceCompat INSTANCE = new DeviceCompat();

    public static DeviceCompat getInstance() {
        return INSTANCE;
    }

    /** Whether this device is known not to draw behind a translucent status bar. */
    public boolean isTransStatusBlocked() {
        return false;
    }
}
