/*
 * Read-only answer to joining a book: the book's id and name.
 */
package com.lormevio.accounting.net.data;

public class JoinBookResult {
    private String booksId;
    private String booksName;

    public String getBooksId() {
        return booksId;
    }

    public String getBooksName() {
        return booksName;
    }
}
