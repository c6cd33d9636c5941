package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/** Posted when a sync starts for a user; updateUi when it is the current user. */
public class SyncStartEvent {
    public final User user;
    public final boolean updateUi;

    public SyncStartEvent(User user) {
        this.user = user;
        // Fixed when the event is built; false for a null user or when no user is current.
        this.updateUi = DataChangedEvent2.isCurrentUser(user);
    }
}
