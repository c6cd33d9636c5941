/*
 * Counts a user's bk_user_charge rows whose iversion is above the version stored in preferences
 * for that user. After a non-zero count it stores the current highest iversion, so the next call
 * counts only rows written later.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.UserPrefs;

import java.sql.SQLException;

/** Counts the user's records written since the last count (by their version stamp). */
public class ChargeSyncCounter {
    private static final String KEY_PREFIX = "SP_CHARGE_COUNT_VERSION_";

    public static int countChanges(Context context, User user) {
        String userId = user.getUserId();
        String key = KEY_PREFIX + userId;
        // The version is stored as a string, and the default "0" makes the first call count every
        // row with a positive version.
        long lastVersion = Long.parseLong(UserPrefs.getString(context, key, "0"));
        try {
            DBHelper helper = DBHelper.getInstance(context);
            long count = helper.getUserChargeDao().queryRawValue(
                    "select count(*) from bk_user_charge where cuserid = ? and iversion > ?",
                    userId, String.valueOf(lastVersion));
            // With nothing new, the stored version stays as it is.
            if (count > 0) {
                long maxVersion = helper.getUserChargeDao().queryRawValue(
                        "select max(iversion) from bk_user_charge where cuserid = ?", userId);
                UserPrefs.putString(context, key, String.valueOf(maxVersion));
            }
            return (int) count;
        } catch (SQLException e) {
            // A database failure reports zero changes and leaves the stored version unchanged.
            return 0;
        }
    }
}
