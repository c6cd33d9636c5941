/*
 * Read-only binding state as four booleans: phoneBound, qqBound, weixinBound and inviteEnabled.
 * Each reads false unless set.
 */
package com.lormevio.accounting.net.data;

public class UserBindInfo {
    private boolean phoneBound;
    private boolean qqBound;
    private boolean weixinBound;
    private boolean inviteEnabled;

    public boolean isPhoneBound() {
        return phoneBound;
    }

    public boolean isQqBound() {
        return qqBound;
    }

    public boolean isWeixinBound() {
        return weixinBound;
    }

    public boolean isInviteEnabled() {
        return inviteEnabled;
    }
}
