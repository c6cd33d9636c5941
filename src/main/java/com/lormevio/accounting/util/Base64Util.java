/*
 * Decodes standard-alphabet Base64 bytes with Android's Base64 and its default flags.
 */
package com.lormevio.accounting.util;

import android.util.Base64;

/**
 * Base64 (standard alphabet) decoding.
 */
public class Base64Util {

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}
