package com.belnorex.tracker.util;

import org.json.JSONObject;

import java.security.MessageDigest;

/** Prepares values for sending. */
public class PayloadEncoder {
    /** Event parameters to send; a missing object is sent as an empty one. */
    public static JSONObject encode(JSONObject params) {
        // The same object is returned, not a copy.
        return params == null ? new JSONObject() : params;
    }

    /** Lower-case hex MD5 of the text. */
    public static String hash(String text) {
        try {
            // String.valueOf turns null into the text "null", so null input hashes that text
            // instead of failing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Only reached if MD5 or UTF-8 were unavailable on the platform.
            throw new IllegalStateException(e);
        }
    }
}
