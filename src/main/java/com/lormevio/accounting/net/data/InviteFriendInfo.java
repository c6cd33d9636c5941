/*
 * Read-only record of one invited friend: an int bean count plus date and phone strings.
 */
package com.lormevio.accounting.net.data;

public class InviteFriendInfo {
    private int beanCount;
    private String date;
    private String phone;

    public int getBeanCount() {
        return beanCount;
    }

    public String getDate() {
        return date;
    }

    public String getPhone() {
        return phone;
    }
}
