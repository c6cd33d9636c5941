/*
 * Stores each user's privilege configuration row locally and syncs it by version. Local writes
 * read the user's version from the version provider and stamp the row with that version plus one
 * and the current write date, all under the database write lock. Saving marks the row with
 * operation type 0 inside a transaction; changing marks it with 1 without one. Sync reads rows
 * above a minimum version and merges incoming rows, keeping whichever has the later write date.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.statistics.PrivilegeConfigStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class PrivilegeConfigDataSource implements PrivilegeConfigStore {

    private final VersionProvider versionProvider;
    private Logger logger = new Logger();

    public PrivilegeConfigDataSource(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Returns the user's raw rows whose iversion is strictly above minVersion.
     */
    @Override
    public List<PrivilegeConfig.Raw> queryRawPrivilegeConfigs(Context context, String userId, long minVersion) throws SQLException {
        return DBHelper.getInstance(context)
                .getRawDao(PrivilegeConfig.Raw.class)
                .queryBuilder().where().eq("cuserid", userId)
                .gt("iversion", minVersion).and(2).query();
    }

    /**
     * Merges incoming rows under the write lock and returns true. Any SQLException is rethrown
     * unchecked, so the method returns false in no case.
     */
    @Override
    public boolean mergePrivilegeConfigs(Context context, Iterator<PrivilegeConfig.Raw> iterator, long minVersion, long newVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            JZDao<PrivilegeConfig.Raw, Object> rawDao = dbHelper.getRawDao(PrivilegeConfig.Raw.class);
            UpdateBuilder<PrivilegeConfig.Raw, Object> updateBuilder = rawDao.updateBuilder();
            // Rows above minVersion are moved to newVersion + 1 first: with minVersion 10 and
            // newVersion 20, rows at 11 or above become 21.
            updateBuilder.updateColumnValue("iversion", newVersion + 1).where().gt("iversion", minVersion);
            updateBuilder.update();
            // Finds the local row by user id alone, fetching only its write date, so each user is
            // matched to the first row found.
            JZFastQuery<PrivilegeConfig.Raw, String> fastQuery =
                    rawDao.fastQuery()
                            .selectColumns("cwritedate")
                            .where().eq("cuserid", JZWhere.ARG)
                            .build();
            while (iterator.hasNext()) {
                PrivilegeConfig.Raw raw = iterator.next();
                PrivilegeConfig.Raw dbConfig = fastQuery.bindArgs(raw.userId).queryForFirst();
                // A missing row is created; an existing row is replaced only when its write date
                // is strictly earlier than the incoming one.
                if (dbConfig == null) {
                    rawDao.create(raw);
                } else if (dbConfig.writeDate.compareTo(raw.writeDate) < 0) {
                    // the incoming record is newer
                    rawDao.update(raw);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * Writes the config through writePrivilegeConfig while holding the write lock and emits the
     * number of lines changed.
     */
    @Override
    public Single<Integer> savePrivilegeConfig(Context context, final PrivilegeConfig privilegeConfig, String userId) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return writePrivilegeConfig(appContext, privilegeConfig, version);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * 写配置
     *
     * @param context         context
     * @param privilegeConfig 隐私设置
     * @param currentVersion  当前版本
     * @return 受影响的行数
     */
    private Integer writePrivilegeConfig(Context context, final PrivilegeConfig privilegeConfig,
                                         final Long currentVersion) throws SQLException {

        DBHelper dbHelper = DBHelper.getInstance(context);
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // The row is stamped with the current date, the given version plus one and
                        // operation type 0, then created or updated by its id.
                        privilegeConfig.setWriteDate(new Date());
                        privilegeConfig.setIversion(currentVersion + 1);
                        privilegeConfig.setOperatorType(0);
                        Dao<PrivilegeConfig, String> privilegeConfigDao = dbHelper.getPrivilegeConfigDao();
                        Dao.CreateOrUpdateStatus status = privilegeConfigDao.createOrUpdate(privilegeConfig);
                        return status.getNumLinesChanged();
                    }
                });
    }

    /**
     * Emits the user's first row whose operation type is not 2, wrapped in an Optional that is
     * empty when no such row exists.
     */
    @Override
    public Single<Optional<PrivilegeConfig>> getPrivilegeConfig(Context context, String userId) {
        Context appContext = context.getApplicationContext();
        return Single.create((e) -> {
            DBHelper helper = DBHelper.getInstance(appContext);
            Dao<PrivilegeConfig, String> dao = helper.getPrivilegeConfigDao();
            PrivilegeConfig queryResult =
                    dao.queryBuilder().where().eq("cuserid", userId)
                            .ne("operatortype", 2).and(2).queryForFirst();
            e.onSuccess(Optional.ofNullable(queryResult));
        });
    }

    /**
     * Stamps like save does but with operation type 1 and no transaction, and emits the lines
     * changed as a long. A failure is logged with the user id and rethrown unchecked, so the
     * Single ends in an error.
     */
    @Override
    public Single<Long> changePrivilegeConfig(Context context, String userId, PrivilegeConfig privilegeConfig) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            privilegeConfig.setWriteDate(new Date());
                            privilegeConfig.setIversion(version + 1);
                            privilegeConfig.setOperatorType(1);
                            Dao<PrivilegeConfig, String> dao = helper.getPrivilegeConfigDao();
                            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(privilegeConfig);
                            return (long) status.getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.d("change privilege msg failed ->" + userId, e);
                            throw new RuntimeException(e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }
}
