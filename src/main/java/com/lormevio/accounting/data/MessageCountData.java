/*
 * Holds one integer count, readable through getCount, with no setter.
 */
package com.lormevio.accounting.data;

public class MessageCountData {
    private int count;

    public int getCount() {
        return count;
    }
}
