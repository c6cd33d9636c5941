package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when a sync for a user ended without success, with a code and description. The screens
 * show it only when it is the current user's.
 */
public class LoadFinishedEvent {
    public final User user;
    public final int code;
    public final int errorCode;
    public final String desc;
    /** Whether it is the current user's sync (the names the screens read it under). */
    public final boolean updateUi;
    public final boolean success;

    public LoadFinishedEvent(User user, int code, String desc) {
        this.user = user;
        this.code = code;
        // errorCode always repeats code.
        this.errorCode = code;
        this.desc = desc;
        this.updateUi = DataChangedEvent2.isCurrentUser(user);
        // success is the current-user check, not the sync's outcome; this event is posted only
        // when the sync did not succeed.
        this.success = updateUi;
    }

    @Override
    public String toString() {
        return "LoadFinishedEvent{code=" + code + ", desc=" + desc + "}";
    }
}
