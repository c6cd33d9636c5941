package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/** Posted when a user's settings that change how data shows have changed. */
public class UserDataChangeEvent {
    public final User user;

    /**
     * Nothing here checks that user is the current one.
     */
    public UserDataChangeEvent(User user) {
        this.user = user;
    }
}
