/*
 * Saves, reads, syncs and deletes a user's FixedFinanceProductExtra rows through the shared
 * DBHelper. Saving stamps the row with the VersionProvider's version plus one, the current time
 * and a caller-chosen operator type, and it holds the write lock. Reads skip rows with operator
 * type 2. Sync returns rows above a version and merges incoming rows by extraid, keeping the later
 * update time.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import com.lormevio.accounting.service.FixedFinanceExtraStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FixedFinanceExtraRepo implements FixedFinanceExtraStore {
    /**
     * Provides the user's current data version; saved rows get that value plus one.
     */
    private VersionProvider versionSource;

    public FixedFinanceExtraRepo(VersionProvider versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * createOrUpdate inserts when the row's id is new and updates otherwise; the emitted value is
     * the number of rows that changed. The operator type is stored exactly as passed in.
     */
    @Override
    public Single<Integer> saveFfpExtra(Context context, FixedFinanceProductExtra extra, int operatorType) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, extra.getUserId())
                .map((Function<Long, Integer>) oldVersion -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    helper.getWriteLock().lock();
                    try {
                        //更新数据版本号
                        long newVersion = oldVersion + 1;
                        Date curDate = new Date();
                        extra.setUpdateTime(curDate);
                        extra.setVersion(newVersion);
                        extra.setOperatorType(operatorType);
                        Dao.CreateOrUpdateStatus status = helper.getFfpExtraDao().createOrUpdate(extra);
                        return status.getNumLinesChanged();
                    } finally {
                        helper.getWriteLock().unlock();
                    }
                });
    }

    /**
     * Runs synchronously on the caller's thread; it returns null when no live row matches the user
     * and id, and also when the query throws SQLException.
     */
    @Override
    public Date getFfpExtraStartDate(Context context, String userId, String id) {
        context = context.getApplicationContext();
        try {
            FixedFinanceProductExtra ffpExtra = DBHelper.getInstance(context).getFfpExtraDao().queryBuilder().where()
                    .eq("cuserid", userId)
                    .eq("cid", id)
                    .ne("operatortype", 2)
                    .and(3)
                    .queryForFirst();
            return ffpExtra != null ? ffpExtra.getStartDate() : null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as getFfpExtraStartDate, but asynchronous. No match gives an empty Optional, and
     * a SQLException reaches subscribers through onError.
     */
    @Override
    public Single<Optional<FixedFinanceProductExtra>> getFfpExtra(Context context, String userId, String id) {
        Context appContext = context.getApplicationContext();
        return Single.create((SingleOnSubscribe<Optional<FixedFinanceProductExtra>>) source -> {
            try {
                FixedFinanceProductExtra ffpExtra = DBHelper.getInstance(appContext).getFfpExtraDao().queryBuilder().where()
                        .eq("cuserid", userId)
                        .eq("cid", id)
                        .ne("operatortype", 2)
                        .and(3)
                        .queryForFirst();
                source.onSuccess(Optional.ofNullable(ffpExtra));
            } catch (SQLException e) {
                source.onError(e);
            }
        });
    }

    @Override
    public List<FixedFinanceProductExtra.Raw> getFfpExtraSyncData(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        QueryBuilder<FixedFinanceProductExtra.Raw, String> queryBuilder
                = helper.getRawDao(FixedFinanceProductExtra.Raw.class).queryBuilder().forceIgnoreForeignAutoRefresh();
        return queryBuilder.where().eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Same merge rule as the project merge, keyed by extraid: unknown rows are inserted and known
     * rows are replaced only when the local updateTime is strictly earlier. SQL errors become
     * RuntimeException and the method otherwise returns true.
     */
    @Override
    public boolean mergeFfpExtraSyncData(Context context, Iterator<FixedFinanceProductExtra.Raw> newData, String userId, long oldVersion, long newVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            JZDao<FixedFinanceProductExtra.Raw, String> rawDao = helper.getRawDao(FixedFinanceProductExtra.Raw.class);
            UpdateBuilder<FixedFinanceProductExtra.Raw, String> builder = rawDao.updateBuilder();
            // The user's local unsynced rows are moved above the new server version before the
            // merge, as in the project merge.
            builder.updateColumnValue("iversion", newVersion + 1L);
            builder.where().eq("cuserid", userId).and().gt("iversion", oldVersion);
            builder.update();

            // Reads only extraid and cwritedate, the two values the merge compares, and is rebound
            // with each incoming row's extraid.
            JZFastQuery<FixedFinanceProductExtra.Raw, String> rawQuery = rawDao.fastQuery()
                    .selectColumns("extraid")
                    .selectColumns("cwritedate")
                    .where().eq("extraid", JZWhere.ARG)
                    .build();

            while (newData.hasNext()) {
                FixedFinanceProductExtra.Raw data = newData.next();
                FixedFinanceProductExtra.Raw matchedData = rawQuery.bindArgs(data.extraId)
                        .queryForFirst();
                if (matchedData == null) {
                    rawDao.create(data);
                } else {
                    if (matchedData.updateTime.compareTo(data.updateTime) < 0) {
                        rawDao.update(data);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            helper.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * Removes every extra row of the user outright, deleted-marked ones included, without locking
     * or a version bump, and returns the number of rows removed.
     */
    @Override
    public int deleteUserFfpExtras(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<FixedFinanceProductExtra, String> deleteBuilder = helper.getFfpExtraDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }
}
