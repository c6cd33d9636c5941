package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.UserPrefs;

/**
 * Counts the changes a user made that are not synced yet (a user who is not logged in cannot
 * sync, so the count grows until the next check reads it).
 */
public class BookSyncCounter {
    private static final String KEY_PREFIX = "SP_BOOK_CHANGES_";

    /** Notes one local change of this user. */
    public static void markChanged(Context context, User user) {
        // Each user id has its own counter, which starts from 0 when unset.
        String key = KEY_PREFIX + user.getUserId();
        UserPrefs.putInt(context, key, UserPrefs.getInt(context, key, 0) + 1);
    }

    public static void onUnregisteredUser(Context context, User user) {
        // A user who cannot sync has the change counted like any other.
        markChanged(context, user);
    }

    /** The changes noted since the last count; the count starts again from zero. */
    public static int countChanges(Context context, User user) {
        String key = KEY_PREFIX + user.getUserId();
        int count = UserPrefs.getInt(context, key, 0);
        // The counter is reset only when there is something to reset.
        if (count != 0) {
            UserPrefs.putInt(context, key, 0);
        }
        return count;
    }
}
