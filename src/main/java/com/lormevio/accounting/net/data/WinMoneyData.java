/*
 * Read-only wrapper of a single id string, kept as text.
 */
package com.lormevio.accounting.net.data;

public class WinMoneyData {
    private String id;

    public String getId() {
        return id;
    }
}
