package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * Posted when the account book's members changed: a member added (0) or edited (1), or the
 * member list changed as a whole (4, without a member).
 */
public class AccountBookChangedEvent {
    public final Member member;
    public final int action;
    public final int type;

    public AccountBookChangedEvent(int action) {
        this(null, action);
    }

    public AccountBookChangedEvent(Member member, int action) {
        this.member = member;
        this.action = action;
        // type always equals action; a reader of either field sees the same value.
        this.type = action;
    }
}
