package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.Remind;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The reminders of a user, as sync rows.
 */
public class RemindService {

    public List<Remind.Raw> getRawRemindsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, Remind.Raw.class, userId, version);
    }

    public boolean mergeRawReminds(Context context, Iterator<Remind.Raw> rows, long localVersion, long serverVersion) {
        return RawSync.merge(context, Remind.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteRemindsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, Remind.class, userId);
    }
}
