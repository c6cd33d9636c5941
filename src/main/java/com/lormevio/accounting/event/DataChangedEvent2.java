package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

/**
 * Posted when a user's data has changed (after a sync, a restore, a long time away). The screens
 * reload only when it is the current user's.
 */
public class DataChangedEvent2 {
    public final User user;
    /** Whether the change is the current user's (the names the screens read it under). */
    public final boolean changed;
    public final boolean needRefresh;
    public final boolean refresh;
    public final boolean updateUi;

    public DataChangedEvent2(User user) {
        this.user = user;
        // Worked out once, when the event is built, so a later user switch does not change it; the
        // three flags below copy it.
        this.changed = isCurrentUser(user);
        this.needRefresh = changed;
        this.refresh = changed;
        this.updateUi = changed;
    }

    /**
     * False for a null user, or when no user is current.
     */
    static boolean isCurrentUser(User user) {
        String currentId = JZApp.getCurrentUserId();
        return user != null && currentId != null && currentId.equals(user.getUserId());
    }
}
