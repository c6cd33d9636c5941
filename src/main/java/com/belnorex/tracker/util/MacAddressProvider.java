/*
 * Finds the network interface named wlan0 and formats its hardware address as colon-separated
 * lower-case hex. Any exception while listing the interfaces ends in null.
 */
package com.belnorex.tracker.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/** The Wi-Fi interface's hardware address, when the system shows it. */
public class MacAddressProvider {
    public MacAddressProvider(Context context) {
    }

    /** "aa:bb:cc:dd:ee:ff", or null when there is no readable wlan0 address. */
    public String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                // The first wlan0 found decides: with no address bytes the search stops rather
                // than looking further.
                if (mac == null || mac.length == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking turns the signed byte into 0..255, so -1 prints as ff rather than
                    // ffffffff.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
