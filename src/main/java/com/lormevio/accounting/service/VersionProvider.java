package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SyncRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The sync versions of a user's data, kept as sync records: the local version recorded by each
 * sync (itype 1 when the rows were sent, 0 when the server's rows were merged) and the server's
 * version (itype 2). A data version is a time in ms (the app compares it with times: the guest's
 * creation, the offline sync version): rows are stamped with the current version plus one, the
 * later of now and the highest local version, so they are above every sync recorded before.
 */
public class VersionProvider {

    private static final int TYPE_SERVER = 2;

    public Single<Long> getVersion(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return getVersionSync(context, userId);
            }
        });
    }

    /**
     * The user's current data version (of all users when userId is null): the later of now (ms)
     * and the highest local version recorded.
     */
    public long getVersionSync(Context context, String userId) {
        try {
            if (userId == null) {
                return Math.max(System.currentTimeMillis(), DBHelper.getInstance(context).getSyncDao()
                        .queryRawValue("select ifnull(max(iversion), 0) from bk_sync_record where itype != 2"));
            }
            return Math.max(System.currentTimeMillis(), DBHelper.getInstance(context).getSyncDao()
                    .queryRawValue("select ifnull(max(iversion), 0) from bk_sync_record where cuserid = ? and itype != 2", userId));
        } catch (SQLException e) {
            throw new IllegalStateException("read sync version failed", e);
        }
    }

    public long getMergeVersion(Context context, String userId) {
        return getVersionSync(context, userId);
    }

    /**
     * The server's version of the user's data at the last sync, 0 before the first one.
     */
    public long getSyncVersion(Context context, String userId) throws SQLException {
        return DBHelper.getInstance(context).getSyncDao()
                .queryRawValue("select ifnull(max(iversion), 0) from bk_sync_record where cuserid = ? and itype = 2", userId);
    }

    public int addSyncRecord(Context context, String userId, long version, int type) {
        try {
            return DBHelper.getInstance(context).getSyncDao().create(new SyncRecord(userId, version, type, new Date()));
        } catch (SQLException e) {
            throw new IllegalStateException("add sync record failed", e);
        }
    }

    public int updateSyncVersion(Context context, String userId, long serverVersion) throws SQLException {
        return addSyncRecord(context, userId, serverVersion, TYPE_SERVER);
    }

    /**
     * The number of syncs recorded for the user.
     */
    public Single<Long> countSyncRecords(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return DBHelper.getInstance(context).getSyncDao().queryBuilder()
                        .where().eq("cuserid", userId).and().ne("itype", TYPE_SERVER).countOf();
            }
        });
    }

    /**
     * Forgets the user's syncs, so the next one sends and receives everything.
     */
    public Single<Integer> resetSyncVersion(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DeleteBuilder<SyncRecord, Long> delete = DBHelper.getInstance(context).getSyncDao().deleteBuilder();
                delete.where().eq("cuserid", userId);
                return delete.delete();
            }
        });
    }

    /** The highest local sync version of the user, as getVersion. */
    public Single<Long> getMaxSyncVersion(Context context, String userId) {
        return getVersion(context, userId);
    }

    /** When (in ms) the user's data last went through a sync; 0 if never. */
    public Single<Long> getLastSyncTime(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                SyncRecord last = DBHelper.getInstance(context).getSyncDao().queryBuilder().orderBy("cwritedate", false)
                        .where().eq("cuserid", userId).and().ne("itype", TYPE_SERVER).queryForFirst();
                return last == null ? 0L : last.getUpdateTime().getTime();
            }
        });
    }

    /** The highest version of the user's rows in the tables of these entities. */
    public Single<Long> getMaxVersion(final Context context, final String userId, final Class<?>[] tables) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                long max = 0;
                for (Class<?> table : tables) {
                    Dao<?, ?> dao = DBHelper.getInstance(context).getDao(table);
                    max = Math.max(max, dao.queryRawValue("select ifnull(max(iversion), 0) from "
                            + dao.getTableName() + " where cuserid = ?", userId));
                }
                return max;
            }
        });
    }

    /** Whether the user has rows in the tables of these entities changed after the version. */
    public Single<Boolean> hasChangesSince(final Context context, final String userId, final long version,
                                           final Class<?>[] tables) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Class<?> table : tables) {
                    Dao<?, ?> dao = DBHelper.getInstance(context).getDao(table);
                    if (dao.queryRawValue("select count(*) from " + dao.getTableName()
                            + " where cuserid = ? and iversion > ?", userId, String.valueOf(version)) > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** A change of the user's data, stamped with the version and time it is written under. */
    public interface Work {
        int run(DBHelper helper, long version, Date now) throws Exception;
    }

    /**
     * Runs the work under the database's write lock, in one transaction, with the user's next
     * data version.
     */
    public Single<Integer> write(Context context, final String userId, final Work work) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    final long version = getVersionSync(appContext, userId) + 1;
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return work.run(helper, version, new Date());
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }
}
