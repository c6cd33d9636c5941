/*
 * Stores and syncs recurring-charge configurations (AutoConfig rows) for a user through ORMLite
 * DAOs obtained from the DBHelper singleton. Each local edit first fetches the user's current sync
 * version from the VersionProvider, stamps the row with that value plus one, and then writes while
 * holding the helper's write lock. Save and update also run AutoRecordGenerator afterwards and add
 * its count to the result. Deletion is soft: the row is kept with operation type 2, which the list
 * queries filter out. Sync uses getAutoConfigRawSince to export rows newer than a version and
 * mergeAutoConfig to apply incoming rows inside one transaction, and image references are passed
 * to the shared ImageSaver when a config is deleted or loses its image.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AutoConfigRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.ImageSaver;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.AutoRecordGenerator;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class AutoConfigDataSource implements AutoConfigRepository {

    private Logger log = new Logger();

    /**
     * Supplies the per-user version that every local write in this class bumps by one; it is set
     * once in the constructor.
     */
    private VersionProvider syncService;

    public AutoConfigDataSource(VersionProvider syncService) {
        this.syncService = syncService;
    }

    /**
     * Builds a Single that, once the version arrives, inserts the config or updates it depending
     * on whether its configId already exists. Example: a fetched version of 41 gives version 42,
     * operation type 1 and the current time as update time. The result is the rows written
     * (normally 1) plus the records generated. On an SQLException the failure is logged and the
     * Single still succeeds, with 0.
     */
    @Override
    public Single<Integer> saveAutoConfig(final Context context, final AutoConfig autoConfig) {
        return syncService.getVersion(context, autoConfig.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        DBHelper helper = DBHelper.getInstance(context);
                        // The lock is taken inside map, so it is held only while this row and its
                        // generated records are written; the finally block releases it on every
                        // path.
                        helper.getWriteLock().lock();
                        try {
                            Date now = new Date();
                            autoConfig.setUpdateTime(now);
                            autoConfig.setVersion(aLong + 1);
                            autoConfig.setOperationType(1);
                            int effect = 0;
                            Dao<AutoConfig, String> autoConfigDao = helper.getAutoConfigDao();
                            // The existing row is read before writing so the image check can
                            // compare old and new image URLs and so the create-or-update choice
                            // can be made.
                            AutoConfig old = autoConfigDao.queryForId(autoConfig.getConfigId());
                            checkAutoConfigImageState(context, old, autoConfig);
                            if (old == null) {
                                effect = autoConfigDao.create(autoConfig);
                            } else {
                                effect = autoConfigDao.update(autoConfig);
                            }
                            // Records are generated for the whole user, since only the user id is
                            // passed, and only after the row is stored so the generator sees the
                            // new values.
                            effect += new AutoRecordGenerator().generateRecords(context, autoConfig.getUserId());

                            return effect;
                        } catch (SQLException e) {
                            log.d("addOrModifyChargeRecord failed", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits the user's configs that are not soft-deleted, newest bill date first and, for equal
     * dates, by ascending itype. Query errors reach the subscriber through onError, and an empty
     * table gives an empty list.
     */
    @Override
    public Single<List<AutoConfig>> getAutoConfigList(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
                    @Override
                    public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                        try {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            QueryBuilder<AutoConfig, String> qb = helper.getAutoConfigDao().queryBuilder();
                            // and(2) joins the two preceding clauses, the user match and
                            // operatortype not 2, with AND.
                            qb.where()
                                    .eq("cuserid", userId)
                                    .ne("operatortype", 2)
                                    .and(2);
                            qb.orderBy("cbilldate", false).orderBy("itype", true);
                            List<AutoConfig> autoConfigs = qb.query();

                            // Each config gets its bill type attached by a separate lookup per
                            // config id, so a list of n configs costs n extra lookups.
                            for (AutoConfig config : autoConfigs) {
                                config.setUserBillType(UserBillTypeServiceImpl.findBillTypeByAutoConfig(appContext, config.getConfigId()));
                            }
                            emitter.onSuccess(autoConfigs);
                        } catch (SQLException e) {
                            log.d("getAutoConfigList failed!", e);
                            emitter.onError(e);
                        }
                    }
                });
    }


    /**
     * Runs a query whose text is stored as a string resource, with the user id as its one
     * argument, and reads two string columns per row into a map from the first column to the
     * second. A repeated key keeps the last row's value, and no rows yields an empty map.
     */
    @Override
    public Single<Map<String, String>> getBookNameMap(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<String, String>>() {
                    @Override
                    public void subscribe(@NonNull SingleEmitter<Map<String, String>> e) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        Dao<AutoConfig, String> autoConfigDao = null;
                        try {
                            autoConfigDao = helper.getAutoConfigDao();
                            List<Object[]> names = autoConfigDao.queryRaw(appContext.getString(R.string.getAutoConfigBookNames), new DataType[]{DataType.STRING, DataType.STRING}, userId).getResults();
                            Map<String, String> map = new HashMap<>();
                            if (names.size() > 0) {
                                for (Object[] item : names) {
                                    map.put((String) item[0], (String) item[1]);
                                }
                            }
                            e.onSuccess(map);
                        } catch (SQLException e1) {
                            e.onError(e1);
                        }
                    }
                });

    }

    /**
     * Soft-deletes a config by stamping version plus one, operation type 2 and the current time,
     * then updating the row in place rather than removing it. An SQLException is wrapped in a
     * RuntimeException, which makes the Single fail.
     */
    @Override
    public Single<Integer> deleteAutoConfig(Context context, final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        return syncService.getVersion(appContext, autoConfig.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        autoConfig.setVersion(aLong + 1);
                        autoConfig.setOperationType(2);
                        autoConfig.setUpdateTime(new Date());
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            // No local row is passed because the type-2 branch of the image check
                            // uses only the new config's URL and returns before reading the local
                            // one.
                            checkAutoConfigImageState(appContext, null, autoConfig);
                            return helper.getAutoConfigDao().update(autoConfig);
                        } catch (SQLException e) {
                            log.d("deleteAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });


    }

    /**
     * Updates an existing config and regenerates records. The local row is read first, the new
     * image URL may gain a date folder, and image references are checked before the update. The
     * result is the rows updated plus the records generated, and an SQLException becomes a
     * RuntimeException and an error for the subscriber.
     */
    @Override
    public Single<Integer> updateAutoConfig(Context context, final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        return syncService.getVersion(appContext, autoConfig.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        autoConfig.setVersion(aLong + 1);
                        autoConfig.setOperationType(1);
                        autoConfig.setUpdateTime(new Date());
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            Dao<AutoConfig, String> autoConfigDao = helper.getAutoConfigDao();
                            AutoConfig local = autoConfigDao.queryForId(autoConfig.getConfigId());

                            //如果图片路径变化了，加上默认的时间
                            normalizeImageUrl(local, autoConfig);
                            checkAutoConfigImageState(appContext, local, autoConfig);
                            // The update and record generation run under the same lock
                            // acquisition, and the lock is released in finally even if either
                            // throws.
                            return autoConfigDao.update(autoConfig)
                                    + new AutoRecordGenerator().generateRecords(appContext, autoConfig.getUserId());
                        } catch (SQLException e) {
                            log.d("updateAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Decides whether the new image URL counts as changed and, if so and it is a bare file name,
     * prefixes it with the config date as yyyy-MM-dd and a slash. It counts as changed when there
     * is no local row, either URL is empty, or the local URL has a slash after its first
     * character; otherwise the part after the new URL's last slash is compared with the local URL.
     * Example: local "a.jpg" and new "a.jpg" match, so nothing changes; new "b.jpg" becomes the
     * formatted date, "/", "b.jpg". A new URL that already contains a slash, or an empty one, is
     * never rewritten.
     */
    private void normalizeImageUrl(AutoConfig local, AutoConfig autoConfig) {
        boolean changed = local == null || TextUtils.isEmpty(autoConfig.getImageUrl()) || TextUtils.isEmpty(local.getImageUrl())
                || local.getImageUrl().lastIndexOf("/") > 0;
        if (!changed) {
            int oldIdx = autoConfig.getImageUrl().lastIndexOf("/");
            String oldImageUrl = oldIdx > 0 ? autoConfig.getImageUrl().substring(oldIdx + 1) : autoConfig.getImageUrl();
            changed = !TextUtils.equals(local.getImageUrl(), oldImageUrl);
        }
        if (changed && !TextUtils.isEmpty(autoConfig.getImageUrl())
                && autoConfig.getImageUrl().lastIndexOf("/") == -1) {
            String url = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(autoConfig.getDate()) + "/" + autoConfig.getImageUrl();
            autoConfig.setImageUrl(url);
        }
    }

    /**
     * 检查关联的流水图片是否还有在被引用
     */
    private void checkAutoConfigImageState(Context context, @Nullable AutoConfig local, AutoConfig autoConfig) {
        // For a config marked deleted (type 2), passes the config's own image URL to
        // retainImageRef and stops. Otherwise it acts only when the new config has no image but
        // the local row had one, passing the local image with the application context. A non-empty
        // new image, or an empty one with no previous image, triggers nothing, and any exception
        // is logged and swallowed so the database write that follows still runs.
        ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
        try {
            if (autoConfig.getOperationType() == 2) {
                // subscribe() waits for the check to finish before the write goes ahead.
                imageSaver.retainImageRef(context, autoConfig.getImageUrl()).subscribe();
                return;
            }
            if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
                if (local != null && !TextUtils.isEmpty(local.getImageUrl())) {
                    imageSaver.retainImageRef(JZApp.getAppContext(), local.getImageUrl())
                            .subscribe();
                }
            }
        } catch (Exception e) {
            log.d("checkAutoConfigImageState failed!", e);
        }
    }

    /**
     * Makes the same decision as checkAutoConfigImageState on the sync Raw form, reading its
     * public fields. The merge calls it only for incoming rows with operation type 2, so there
     * only the first branch runs.
     */
    private void checkRawImageState(Context context, @Nullable AutoConfig.Raw local, AutoConfig.Raw autoConfig) {
        ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
        try {
            if (autoConfig.operationType == 2) {
                imageSaver.retainImageRef(context, autoConfig.imageUrl).subscribe();
                return;
            }
            if (TextUtils.isEmpty(autoConfig.imageUrl)) {
                if (local != null && !TextUtils.isEmpty(local.imageUrl)) {
                    imageSaver.retainImageRef(JZApp.getAppContext(), local.imageUrl)
                            .subscribe();
                }
            }
        } catch (Exception e) {
            log.d("checkAutoConfigImageState failed!", e);
        }
    }

    /**
     * Returns every row of the user whose iversion is greater than the given version. There is no
     * operatortype filter, so soft-deleted rows are included; an SQLException propagates to the
     * caller.
     */
    @Override
    public List<AutoConfig.Raw> getAutoConfigRawSince(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        JZDao<AutoConfig.Raw, String> rawDao = helper.getRawDao(AutoConfig.Raw.class);
        QueryBuilder<AutoConfig.Raw, String> qb = rawDao.queryBuilder();
        qb.where()
                .eq("cuserid", userId)
                .and()
                .gt("iversion", version);
        return qb.query();
    }

    /**
     * Applies incoming rows under the write lock and in one transaction, so either all changes
     * commit or none do. It returns true only when the transaction completes; an SQLException is
     * logged and false is returned, with the lock released in finally either way.
     */
    @Override
    public boolean mergeAutoConfig(Context context, final Iterator<AutoConfig.Raw> rawIterator, final String userId, final long sinceVersion, final long baseVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<AutoConfig.Raw, String> rawDao = helper.getRawDao(AutoConfig.Raw.class);
                    // The user's local rows changed after sinceVersion are first re-stamped to
                    // baseVersion + 1, so they stay newer than the merged server state.
                    UpdateBuilder<AutoConfig.Raw, String> ub = rawDao.updateBuilder();
                    // Example: with sinceVersion 10 and baseVersion 20, a local row at version 12
                    // becomes 21, while a row at version 9 keeps 9.
                    ub.updateColumnValue("iversion", baseVersion + 1)
                            .where()
                            .eq("cuserid", userId).and().gt("iversion", sinceVersion);
                    ub.update();

                    // The lookup statement is built once and re-bound for each incoming row; it
                    // reads only the config id, write date and operation type.
                    JZFastQuery<AutoConfig.Raw, String> autoConfigFastQuery = rawDao.fastQuery()
                            .selectColumns("iconfigid")
                            .selectColumns("cwritedate")
                            .selectColumns("operatortype")
                            .where()
                            .eq("iconfigid", JZWhere.ARG)
                            .build();
                    while (rawIterator.hasNext()) {
                        AutoConfig.Raw raw = rawIterator.next();
                        AutoConfig.Raw old = autoConfigFastQuery.bindArgs(raw.configId)
                                .queryForFirst();
                        // A missing id is inserted; an existing row is overwritten only when its
                        // write date is strictly older, so on equal timestamps the local row is
                        // kept.
                        if (old == null) {
                            rawDao.create(raw);
                        } else if (old.updateTime.compareTo(raw.updateTime) < 0) {
                            rawDao.update(raw);
                            if (raw.operationType == 2) {
                                checkRawImageState(appContext, old, raw);
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            log.d("mergeAutoConfig failed", e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return false;
    }

    /**
     * Hard-deletes every config row of the user regardless of operation type and returns the
     * number of rows removed; no version is stamped and no image check runs.
     */
    @Override
    public int deleteAllAutoConfig(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<AutoConfig, String> builder = helper.getAutoConfigDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    /**
     * Finds the user's active configs (not deleted and istate not 0) that have no linked charge on
     * the given bill date. The inner query collects the distinct non-null, non-empty cid values of
     * the user's type-1 charges on that date, and the outer query excludes configs whose id is
     * among them. Each result gets its bill type attached, and SQL errors go to onError.
     */
    @Override
    public Single<List<AutoConfig>> getUnlinkedAutoConfigs(Context context, final String userId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
                    @Override
                    public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            //SELECT DISTINCT(UC.CID) FROM
                            //BK_USER_CHARGE UC WHERE UC.CBILLDATE=? AND UC.CUSERID =? AND UC.CID is not null and UC.ICHARGETYPE = 1 and UC.CID != ''
                            QueryBuilder<UserCharge, String> chargeQueryBuilder = helper.getUserChargeDao().queryBuilder();
                            // and(5) combines all five preceding conditions with AND; and(4) below
                            // does the same for the outer query.
                            chargeQueryBuilder.selectColumns("cid")
                                    .distinct()
                                    .where().eq("cbilldate", date)
                                    .eq("cuserid", userId)
                                    .isNotNull("cid")
                                    .eq("ichargetype", 1)
                                    .ne("cid", "")
                                    .and(5);

                            QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = helper.getAutoConfigDao().queryBuilder();
                            autoConfigQueryBuilder.where()
                                    .ne("operatortype", 2)
                                    .ne("istate", 0)
                                    .eq("cuserid", userId)
                                    .notIn("iconfigid", chargeQueryBuilder)
                                    .and(4);

                            List<AutoConfig> autoConfigs = autoConfigQueryBuilder.query();

                            for (AutoConfig config : autoConfigs) {
                                config.setUserBillType(UserBillTypeServiceImpl.findBillTypeByAutoConfig(appContext, config.getConfigId()));
                            }
                            emitter.onSuccess(autoConfigs);
                        } catch (SQLException e) {
                            emitter.onError(e);
                        }
                    }
                });
    }

    /**
     * Returns the ids of the user's non-deleted period configs whose joined fund row has
     * operatortype 2. Because that test sits in the WHERE clause, a config with no matching fund
     * row yields NULL there and is left out, so the left join behaves like an inner join. Only the
     * first column of each row is kept.
     */
    @Override
    public Single<List<String>> getPeriodConfigIds(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
                    @Override
                    public void subscribe(SingleEmitter<List<String>> emitter) {
                        try {
                            DBHelper helper = DBHelper.getInstance(appContext);
                            Dao<AutoConfig, String> autoConfigDao = helper.getAutoConfigDao();
                            GenericRawResults<String[]> rawResults = autoConfigDao.queryRaw(
                                    "select pc.iconfigid from bk_charge_period_config pc left join bk_fund_info fi " +
                                            "on pc.ifunsid = fi.cfundid where fi.operatortype = 2 and pc.operatortype != 2 and pc.cuserid = ? ",
                                    userId);
                            List<String[]> local = rawResults.getResults();
                            List<String> configIds = new ArrayList<>(local.size());
                            for (String[] item : local) {
                                configIds.add(item[0]);
                            }
                            emitter.onSuccess(configIds);
                        } catch (SQLException e) {
                            emitter.onError(e);
                        }
                    }
                });
    }

    /**
     * Runs an update stored as a string resource, binding version plus one, the current time as
     * yyyy-MM-dd HH:mm:ss.SSS, and the user id twice, in that order, so the resource's
     * placeholders must follow that order. flatMap is used because the step itself returns a
     * Single.
     */
    @Override
    public Single<Integer> removeSameDayCharges(Context context, String userId) {
        final Context appContext = context.getApplicationContext();
        return syncService.getVersion(appContext, userId)
                .flatMap(new Function<Long, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(final Long aLong) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            String sql = appContext.getString(R.string.removeDaySameConfigCharges);
                            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
                            String version = String.valueOf(aLong + 1);
                            // executeRaw returns the number of affected rows. On SQLException the
                            // catch only logs, and control reaches the final Single.just(0) after
                            // the lock is released.
                            int affected = helper.getUserChargeDao().executeRaw(sql, version, now, userId, userId);
                            return Single.just(affected);
                        } catch (SQLException e) {
                            log.d("removeDaySameConfigCharges failed!", e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                        return Single.just(0);
                    }
                });
    }
}
