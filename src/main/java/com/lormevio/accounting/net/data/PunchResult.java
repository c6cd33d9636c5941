/*
 * Read-only wrapper of one int day value, which is 0 when unset.
 */
package com.lormevio.accounting.net.data;

public class PunchResult {
    private int day;

    public int getDay() {
        return day;
    }
}
