/*
 * Reads and writes a user's reminders through the shared database helper. Each local write is
 * stamped with the next data version, an operation type and the write time. Screen calls run
 * inside RxJava Singles when subscribed. The three sync calls run on the caller's thread and hand
 * the reminder row types to the shared RawSync helpers.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.Remind;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The reminders of a user, as sync rows.
 */
public class RemindService {

    public Single<Optional<Remind>> getRemindById(final Context context, final String remindId) {
        return Single.fromCallable(new Callable<Optional<Remind>>() {
            @Override
            public Optional<Remind> call() throws Exception {
                // Optional.ofNullable turns an unknown id into an empty value, since an RxJava
                // Single cannot emit null.
                return Optional.ofNullable(DBHelper.getInstance(context).getRemindDao().queryForId(remindId));
            }
        });
    }

    /** All of the user's reminders, deleted ones too (their alarms are to be taken down). */
    public Single<List<Remind>> getAllReminds(final Context context, final String userId) {
        return Single.fromCallable(new Callable<List<Remind>>() {
            @Override
            public List<Remind> call() throws Exception {
                // Sorted by start date ascending; the user id is the only filter.
                return DBHelper.getInstance(context).getRemindDao().queryBuilder()
                        .orderBy("cstartdate", true).where().eq("cuserid", userId).query();
            }
        });
    }

    /** Stores a new or edited reminder of its user, marking it changed for the next sync. */
    public Single<Integer> saveRemind(final Context context, final Remind remind) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                // Checked before the write, because afterwards the row would always exist: an
                // existing id makes the change an edit (1), a new id an insert (0).
                boolean exists = helper.getRemindDao().idExists(remind.getRemindId());
                // The next version is the later of now in ms and the user's highest local sync
                // version, plus one: with now at 1000 and a highest version of 1500, the reminder
                // gets 1501.
                remind.setVersion(DataManager.getInstance().getVersionProvider().getVersionSync(context, remind.getUserId()) + 1);
                remind.setUpdateTime(new Date());
                remind.setOperationType(exists ? 1 : 0);
                return helper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
            }
        });
    }

    /** Turns a reminder on (istate 1) or off, marking it changed for the next sync. */
    public Single<Integer> updateRemindStatus(final Context context, final String userId, final String remindId,
                                              final boolean enable) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Same version rule as saveRemind, read once before the update is built.
                long version = DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1;
                UpdateBuilder<Remind, String> update = DBHelper.getInstance(context).getRemindDao().updateBuilder();
                update.updateColumnValue("istate", enable ? 1 : 0).updateColumnValue("iversion", version)
                        .updateColumnValue("cwritedate", new Date()).updateColumnValue("operatortype", 1);
                // Both user and id must match, so another user's reminder is left untouched and
                // the result is 0.
                update.where().eq("cuserid", userId).and().eq("cremindid", remindId);
                return update.update();
            }
        });
    }

    public List<Remind.Raw> getRawRemindsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, Remind.Raw.class, userId, version);
    }

    public boolean mergeRawReminds(Context context, Iterator<Remind.Raw> rows, String userId, long localVersion, long serverVersion) {
        return RawSync.merge(context, Remind.Raw.class, rows, userId, localVersion, serverVersion);
    }

    public int deleteRemindsByUser(Context context, String userId) throws SQLException {
        // Deletes through the entity class rather than the raw row class used by the two sync
        // calls above.
        return RawSync.deleteByUser(context, Remind.class, userId);
    }
}
