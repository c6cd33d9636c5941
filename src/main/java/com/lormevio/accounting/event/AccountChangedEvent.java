package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

/**
 * Posted when a fund account has been added (0), changed (1) or removed (2), or when a user's
 * accounts as a whole changed (after a sync); the screens reload then only for the current user.
 */
public class AccountChangedEvent {
    public final FundAccount account;
    public final FundAccount fundAccount;
    public final int type;
    public final int changeType;
    public final int action;
    public final User user;
    /** Whether the screens showing accounts reload. */
    public final boolean changed;
    public final boolean needRefresh;

    public AccountChangedEvent(User user) {
        this.user = user;
        this.account = null;
        this.fundAccount = null;
        this.type = 1;
        this.changeType = 1;
        this.action = 1;
        // Only an event for the current user makes screens reload; needRefresh always matches
        // changed.
        this.changed = DataChangedEvent2.isCurrentUser(user);
        this.needRefresh = changed;
    }

    public AccountChangedEvent(FundAccount account, int type) {
        this.user = null;
        this.account = account;
        this.fundAccount = account;
        this.type = type;
        this.changeType = type;
        this.action = type;
        // Events for a single account always ask for a reload.
        this.changed = true;
        this.needRefresh = true;
    }
}
