/*
 * Read-only answer to creating a shared book: its booksId and secretKey.
 */
package com.lormevio.accounting.net.data;

public class AddShareBookResult {
    private String booksId;
    private String secretKey;

    public String getBooksId() {
        return booksId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
