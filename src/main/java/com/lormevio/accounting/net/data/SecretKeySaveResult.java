/*
 * Same shape as SecretKeyData: one read-only secretKey string.
 */
package com.lormevio.accounting.net.data;

public class SecretKeySaveResult {
    private String secretKey;

    public String getSecretKey() {
        return secretKey;
    }
}
