/*
 * Read-only wrapper of one int count, which reads 0 when unset.
 */
package com.lormevio.accounting.net.data;

public class MineActivityData {
    private int count;

    public int getCount() {
        return count;
    }
}
