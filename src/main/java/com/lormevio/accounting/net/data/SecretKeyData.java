/*
 * Read-only wrapper of a single secretKey string, as received.
 */
package com.lormevio.accounting.net.data;

public class SecretKeyData {
    private String secretKey;

    public String getSecretKey() {
        return secretKey;
    }
}
