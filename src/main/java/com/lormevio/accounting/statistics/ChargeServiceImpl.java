/*
 * Stores, edits, soft-deletes and reads user charge rows in the local ORMLite database, along with
 * their member charges, image rows, auto configs and fund accounts. Most write methods first get
 * the user's current version from versionService. Then, under the DBHelper write lock, they stamp
 * every row they touch with that version plus one, the current time and an operation type: 0 for
 * rows created here, 1 for rows changed and 2 for deleted rows. getChargesForSync later picks
 * these rows up by version. Deleted charges stay in the table, and syncMemberCharges carries each
 * charge change over to its member rows. Read methods wrap their queries in Single.create, so they
 * run only when subscribed and their errors reach the subscriber.
 */
package com.lormevio.accounting.statistics;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.BiFunction;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.ImageSaver;
import com.lormevio.accounting.service.SyncService2;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ChargeServiceImpl implements ChargeRepository {

    /**
     * Gives the current version for a user. Every versioned write that calls it stamps its rows
     * with the emitted value plus one.
     */
    private VersionProvider versionService;
    private SyncService2 syncService;
    private Logger logger = new Logger();

    public ChargeServiceImpl(VersionProvider versionService, SyncService2 syncService) {
        this.versionService = versionService;
        this.syncService = syncService;
    }

    /**
     * 删除流水记录
     *
     * @param ctx
     * @param charge
     */
    @Override
    public Single<Integer> deleteChargeRecord(Context ctx, @NonNull final com.lormevio.accounting.db.UserCharge charge) {
        // The work runs later, inside the map function. Taking the application context means the
        // deferred code keeps no reference to the caller's context.
        final Context appCtx = ctx.getApplicationContext();

        // Nothing is written until the returned Single is subscribed and the version lookup emits.
        // The result adds the charge rows updated to the member charge rows that syncMemberCharges
        // touches.
        return versionService.getVersion(appCtx, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {

                DBHelper helper = DBHelper.getInstance(appCtx);

                // All writes in the map body run under the helper's shared write lock. The finally
                // block releases it, so an exception thrown by an update cannot leave the lock
                // held.
                helper.getWriteLock().lock();
                try {

                    int num = 0;
                    // The charge, its member charges and its recycle bin copy all get this version
                    // and timestamp. For example, a user at version 41 gets 42 on every row
                    // written by this delete.
                    long currentVer = version + 1;
                    Date currentTime = new Date();

                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                    // The charge is not removed. It is marked with operation type 2 and a higher
                    // version, so getChargesForSync returns it and the deletion is sent like any
                    // other change. No check is made for a charge that is already deleted.
                    charge.setOperationType(2);
                    charge.setVersion(currentVer);
                    charge.setUpdateTime(currentTime);

                    // update writes every mapped column from the object passed in. Any other field
                    // the caller changed on this object is saved along with the delete marks.
                    num += userChargeDao.update(charge);

                    //多人记账的成员流水也处理下
                    num += syncMemberCharges(appCtx, currentVer, currentTime, charge);

                    // The recycle bin copy is taken after the charge is marked, so it stores the
                    // deleted state, the new version and the time. Its return value is not added
                    // to the count here, while deleteChargeRecordById does add it.
                    RecycleBinManager.saveChargeRecycleBin(helper, charge);

                    return num;
                } catch (SQLException e) {
                    // SQL errors are logged and rethrown unchecked. RxJava turns an exception
                    // thrown inside map into an error signal for the subscriber, and the finally
                    // block still releases the lock.
                    logger.error("deleteChargeRecord failed->" + charge, e);

                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Soft-deletes a set of charges owned by one user in a single transaction, without taking the
     * write lock. Every id is loaded with one reusable query. It is skipped when missing, already
     * at operation type 2, or when its bill id is shorter than four characters. Otherwise it gets
     * the delete marks, its member charges are marked deleted, and a recycle bin copy is saved.
     * The count holds only charge rows updated, not member rows.
     */
    @Override
    public Single<Integer> deleteChargeRecords(Context ctx, @NonNull final String uid, @NonNull final Set<String> chargeIds) {

        final Context appCtx = ctx.getApplicationContext();
        // Like the single-charge delete, this writes version + 1.
        return versionService.getVersion(appCtx, uid).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {

                DBHelper helper = DBHelper.getInstance(appCtx);

                // The cast relies on the helper's charge DAO being a JZDao, which provides the
                // reusable fastUpdate and fastQuery builders with bindable arguments.
                JZDao<UserCharge, String> dao = (JZDao<UserCharge, String>) helper.getUserChargeDao();

                final Date cur = new Date();
                final long ver = version + 1;

                // The prepared update sets the same three columns, to the same values, that are
                // set on the in-memory copy further down. Both use one version and one time for
                // the whole set.
                final JZFastUpdate<UserCharge, String> deleteUpdate = dao.fastUpdate();
                deleteUpdate.updateColumnValue("operatortype", 2)
                        .updateColumnValue("cwritedate", cur)
                        .updateColumnValue("iversion", ver);

                deleteUpdate.where().eq("ichargeid", JZWhere.ARG);

                final JZFastQuery<UserCharge, String> query = dao.fastQuery();
                // Foreign auto refresh is forced off for this lookup. The loaded charge is only
                // used for its own columns, the member sync and the recycle bin copy.
                query.forceIgnoreForeignAutoRefresh();
                query.where().eq("ichargeid", JZWhere.ARG);


                // Every id shares one transaction. An SQLException on any of them rolls back all
                // charge updates, member updates and recycle bin inserts made for the set.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {

                        int num = 0;
                        //删除流水并加入回收站
                        Iterator<String> ids = chargeIds.iterator();
                        while (ids.hasNext()) {
                            final String id = ids.next();
                            // The query and the update are built once, outside the loop, and
                            // rebound for each id. The in-memory copy is updated so the recycle
                            // bin and the member rows get the deleted state.
                            UserCharge userCharge = query.bindArgs(id).queryForFirst();

                            // A charge already at operation type 2 adds nothing to the count and
                            // writes nothing, so passing the same id twice or repeating the call
                            // changes no rows a second time.
                            if (userCharge != null
                                    && userCharge.getOperationType() != 2
                                    && userCharge.getBillId().length() >= 4) {
                                //更新
                                userCharge.setOperationType(2);
                                userCharge.setUpdateTime(cur);
                                userCharge.setVersion(ver);

                                // Only the three listed columns change in the stored row. The
                                // member sync and the recycle bin copy receive the updated
                                // in-memory object, so they see the same values.
                                num += deleteUpdate.bindArgs(id).update();

                                //多人记账的成员流水也处理下
                                syncMemberCharges(appCtx, ver, cur, userCharge);

                                RecycleBinManager.saveChargeRecycleBin(helper, userCharge);
                            }
                        }

                        return num;
                    }
                });

            }
        });
    }

    /**
     * 获取流水详情，包括membercharge和账单类别
     *
     * @param ctx
     * @param id
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<com.lormevio.accounting.db.UserCharge>> getChargeDetail(Context ctx, @NonNull final String id) {
        // Loads one charge by primary key from the main database. When no row has this id, it
        // emits an empty Optional instead of an error.
        final Context appCtx = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                DBHelper helper = DBHelper.getInstance(appCtx);
                try {
                    // The charge row is loaded first. Member charges and the bill type are then
                    // attached from separate queries, so the returned object holds everything a
                    // detail view needs.
                    UserCharge userCharge = helper.getUserChargeDao().queryForId(id);

                    if (userCharge == null) {
                        emitter.onSuccess(Optional.empty());
                        return;
                    }

                    // No operation type filter applies. Member rows already marked deleted are
                    // attached as well, for example after a charge was soft-deleted.
                    QueryBuilder<MemberCharge, Long> mcQ = helper.getMemberChargeDao().queryBuilder();
                    mcQ.where().eq("ichargeid", id);

                    userCharge.setMemberCharges(new ArrayList<>(mcQ.query()));

                    // The bill type is resolved by UserBillTypeServiceImpl from the charge id,
                    // which keeps this method's lookup the same as the other readers in this file.
                    userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, id));

                    emitter.onSuccess(Optional.of(userCharge));
                } catch (SQLException e) {
                    // SQLException is reported through onError. Other exceptions thrown inside
                    // subscribe also reach the subscriber, because Single.create routes them to
                    // onError.
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * Same shape as getChargeDetail, but it reads from the SampleDB helper. Instead of calling
     * UserBillTypeServiceImpl, it finds the bill type with its own query on the sample database.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<com.lormevio.accounting.db.UserCharge>> getSampleChargeDetail(Context ctx, @NonNull final String chargeId) {
        final Context appCtx = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                DBHelper helper = SampleDB.getInstance(appCtx);
                try {
                    UserCharge userCharge = helper.getUserChargeDao().queryForId(chargeId);

                    if (userCharge == null) {
                        emitter.onSuccess(Optional.empty());
                        return;
                    }

                    QueryBuilder<MemberCharge, Long> mcQ = helper.getMemberChargeDao().queryBuilder();
                    mcQ.where().eq("ichargeid", chargeId);

                    userCharge.setMemberCharges(new ArrayList<>(mcQ.query()));

                    Dao<UserBillType, Long> userBillTypeDao = helper.getUserBillTypeDao();
                    // Special-type charges match their bill type on the bill id alone. Other
                    // charges must match the bill id, the charge's user and the charge's book
                    // together.
                    if (userCharge.isSpecialTypeCharge()) {
                        //特殊类别只按账单类型id查询
                        final UserBillType userBillType = userBillTypeDao.queryBuilder().where().eq("cbillid", userCharge.getBillId()).queryForFirst();
                        userCharge.setUserBillType(userBillType);

                    } else {
                        // and(3) joins the three eq clauses before it, so all must hold.
                        // queryForFirst leaves the bill type null when no row matches.
                        final UserBillType userBillType = userBillTypeDao.queryBuilder().where().eq("cbillid", userCharge.getBillId())
                                .eq("cuserid", userCharge.getUserId())
                                .eq("cbooksid", userCharge.getBooksId())
                                .and(3)
                                .queryForFirst();
                        userCharge.setUserBillType(userBillType);
                    }

                    emitter.onSuccess(Optional.of(userCharge));
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });

    }

    /**
     * Soft-deletes one charge by id. The full detail is loaded first, so the member charges are
     * present, then the owner's version is fetched. Rows are written only when the charge exists
     * and is not already deleted; otherwise the result is 0.
     */
    @Override
    public Single<Integer> deleteChargeRecordById(Context ctx, @NonNull String id) {
        final Context appCtx = ctx.getApplicationContext();

        // detailRequest is cold and is subscribed twice: once by zipWith and once inside
        // userVersionRequest. The detail query therefore runs twice, and the object written comes
        // from the zip side.
        Single<Optional<UserCharge>> detailRequest = getChargeDetail(appCtx, id);

        Single<Long> userVersionRequest = detailRequest.flatMap(new Function<Optional<UserCharge>, Single<Long>>() {

            @Override
            public Single<Long> apply(Optional<UserCharge> oc) {

                // A missing charge yields version 0 without calling the version provider. The zip
                // function then sees an empty Optional and writes nothing.
                return oc.isPresent() ? versionService.getVersion(appCtx, oc.get().getUserId())
                        : Single.just(0L);
            }
        });


        return detailRequest.zipWith(userVersionRequest, new BiFunction<Optional<UserCharge>, Long, Integer>() {
            @Override
            public Integer apply(Optional<UserCharge> opCharge, Long version) {
                DBHelper helper = DBHelper.getInstance(appCtx);
                helper.getWriteLock().lock();
                try {

                    UserCharge charge = opCharge.orNull();

                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                    int num = 0;

                    // Unlike deleteChargeRecord, a charge already at operation type 2 is skipped,
                    // so calling this twice for the same id returns 0 the second time.
                    if (charge != null && charge.getOperationType() != 2) {

                        long currentVer = version + 1;
                        Date currentTime = new Date();

                        charge.setOperationType(2);
                        charge.setVersion(currentVer);
                        charge.setUpdateTime(currentTime);

                        num += userChargeDao.update(charge);

                        //多人记账的成员流水也处理下
                        num += syncMemberCharges(appCtx, currentVer, currentTime, charge);

                        // Here the recycle bin result is added to the count. A charge with two
                        // member rows reports 1 plus 2 plus whatever saveChargeRecycleBin returns.
                        num += RecycleBinManager.saveChargeRecycleBin(helper, charge);
                    }

                    return num;
                } catch (SQLException e) {
                    logger.error("deleteChargeRecord failed->" + id, e);

                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });


    }

    /**
     * Saves an edited charge as operation type 1 with version + 1 and the current time, then
     * replaces its member rows through syncMemberCharges. The caller's object is modified in
     * place. Unless syncMemberCharges skips the charge, it must carry a member charge list, or
     * syncMemberCharges throws a RuntimeException.
     */
    @Override
    public Single<Integer> updateChargeRecord(Context ctx, @NonNull final com.lormevio.accounting.db.UserCharge charge) {
        final Context appCtx = ctx.getApplicationContext();

        // The charge row and the member rows use the version from this one lookup, so a later sync
        // sees them as one change.
        return versionService.getVersion(appCtx, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {

                DBHelper helper = DBHelper.getInstance(appCtx);

                helper.getWriteLock().lock();
                try {

                    int num = 0;
                    long currentVer = version + 1;

                    Date currentTime = new Date();
                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                    // update writes every mapped column of the caller's object, so the whole
                    // edited state is saved, not only the version, time and operation type set
                    // here.
                    charge.setVersion(currentVer);
                    charge.setUpdateTime(currentTime);
                    charge.setOperationType(1);

                    num += userChargeDao.update(charge);


                    //多人记账的成员流水也处理下
                    num += syncMemberCharges(appCtx, currentVer, currentTime, charge);

                    return num;
                } catch (SQLException e) {
                    logger.error("deleteChargeRecord failed->" + charge, e);

                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });

    }

    /**
     * Makes a charge's member charge rows match the charge and returns how many member rows it
     * touched. A deleted charge (operation type 2) gets all its member rows marked deleted with
     * the given version and time. Any other charge has its member rows removed and recreated from
     * getMemberCharges() inside a transaction.
     */
    private int syncMemberCharges(Context ctx, long currentVer, Date currentTime, UserCharge charge) throws SQLException {

        int ret = 0;
        // Returns 0 with no change for a null charge, a charge of type 6, or a bill id shorter
        // than four characters. The length test applies only when a bill id is set, so a null bill
        // id goes on to be processed.
        if (charge == null
                || charge.getType() == 6
                || charge.getBillId() != null && charge.getBillId().length() < 4) {
            return ret;
        }

        DBHelper helper = DBHelper.getInstance(ctx);
        final Dao<MemberCharge, Long> memberChargeDao = helper.getMemberChargeDao();

        // The delete branch reads only the charge id. It works even when getMemberCharges() is
        // null, as it can be for charges loaded in deleteChargeRecords.
        if (charge.getOperationType() == 2) {
            //update member charges

            UpdateBuilder<MemberCharge, Long> updateBuilder = memberChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("operatortype", 2);
            updateBuilder.updateColumnValue("iversion", currentVer);
            updateBuilder.updateColumnValue("cwritedate", currentTime);

            updateBuilder.where().eq("ichargeid", charge.getChargeId());

            // ret is the number of member rows updated, which is 0 when the charge has none.
            ret = updateBuilder.update();
        } else {


            //先删除旧的，再添加新的
            if (charge.getMemberCharges() == null) {
                // A non-deleted charge with a null member list stops here with an unchecked
                // exception. Treating null as an empty list would let the delete below remove
                // every existing member row of the charge.
                throw new RuntimeException("流水没有成员信息！！！");
            } else {
                // The delete and the inserts share one transaction, so an SQLException while
                // creating a member row restores the old member rows.
                ret = TransactionManager.callInTransaction(DBHelper.getInstance(ctx).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int opct = 0;
                        //先删除
                        DeleteBuilder<MemberCharge, Long> deleteBuilder = memberChargeDao.deleteBuilder();
                        deleteBuilder.where().eq("ichargeid", charge.getChargeId());
                        // These member rows leave the table for good; they are not soft-deleted
                        // with operation type 2 like in the branch above.
                        opct += deleteBuilder.delete();

                        //再添加
                        for (MemberCharge mc : charge.getMemberCharges()) {
                            // Every recreated member row gets operation type 1, even when the
                            // charge itself is new at 0, plus the charge's version and time.
                            mc.setVersion(currentVer);
                            mc.setUpdateTime(currentTime);
                            mc.setOperationType(1);

                            memberChargeDao.create(mc);
                        }

                        // One is added per member in the list, without reading the return value of
                        // create. For example, 2 old rows deleted and 3 new ones created give 5.
                        opct += charge.getMemberCharges().size();

                        return opct;
                    }
                });
            }
        }

        return ret;
    }


    /**
     * 更新账户余额
     *
     * @param account
     * @param cb_account 0 表示不需要产生结余余额调整记录
     */
    @Override
    public Single<Integer> saveFundAccountMoney(Context ctx, FundAccount account, double cb_account, Date recordDate) {

        final Context appCtx = ctx.getApplicationContext();

        // Saves the fund account with version + 1 and, when cb_account is not 0, adds one balance
        // charge for the difference. Both writes run in one transaction under the write lock. The
        // result is the lines changed by createOrUpdate plus the charge insert. An SQL failure is
        // logged and yields 0 instead of an error.
        return versionService.getVersion(appCtx, account.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {

                DBHelper helper = DBHelper.getInstance(appCtx);
                helper.getWriteLock().lock();

                try {

                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            int opupcount = 0;

                            Date currentDate = new Date();

                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();

                            // The stored row, when present, supplies the order. Any order set on
                            // the passed account object is overwritten in both branches.
                            FundAccount bookFunAccount = fundAccountDao.queryForId(account.getFundId());

                            if (bookFunAccount != null) {
                                account.setOrder(bookFunAccount.getOrder());
                            } else {
                                //新账户，使用最大排序号
                                long maxOrderId = fundAccountDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", account.getUserId());
                                account.setOrder((int) (maxOrderId + 1));//+1，相当于排在最后
                            }

                            account.setVersion(version + 1);
                            account.setUpdateTime(currentDate);
                            account.setOperationType(1);

                            //write fund
                            Dao.CreateOrUpdateStatus cret = fundAccountDao.createOrUpdate(account);

                            // For a single account row, createOrUpdate reports one changed line
                            // whether it inserted or updated, so opupcount is normally 1 at this
                            // point.
                            opupcount += cret.getNumLinesChanged();

                            //write user_charge
                            if (cb_account != 0) {
                                // The sign of cb_account selects the bill id: "1" for a positive
                                // difference, "2" for a negative one. The money stored is the
                                // absolute value, so -35.5 becomes bill "2" with money 35.5.
                                String type = cb_account > 0 ? "1" : "2";

                                final UserCharge charge = new UserCharge();
                                final String id = UUID.randomUUID().toString();
                                charge.setChargeId(id);

                                charge.setBillId(type);
                                charge.setOperationType(1);
                                charge.setVersion(version + 1);
                                charge.setUserId(account.getUserId());
                                // recordDate only sets the charge's date, falling back to now when
                                // null. The update time and client add time are always the current
                                // time.
                                charge.setDate(recordDate != null ? recordDate : currentDate);//表现日期
                                charge.setFundAccount(account);

                                charge.setType(0);
                                charge.setMoney(Math.abs(cb_account));

                                // The detail time keeps only hours and minutes of the current time
                                // in HH:mm form, for example 14:07.
                                charge.setDetailTime(DateUtils.format(currentDate, "HH:mm"));//详细时间
                                charge.setUpdateTime(currentDate);
                                charge.setClientAddDate(currentDate);

                                Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                                opupcount += userChargeDao.create(charge);
                            }

                            return opupcount;
                        }
                    });

                } catch (SQLException e) {
                    logger.error("saveFundAccountMoney failed", e);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }


        });
    }

    /**
     * Builds the thumbnail URL by inserting -thumb before .webp. For example, img/a.webp becomes
     * img/a-thumb.webp. String.replace changes every occurrence, and a URL without .webp comes
     * back unchanged.
     */
    private String getThumbUrl(String imageUrl) {
        return imageUrl.replace(".webp", "-thumb.webp");
    }

    /**
     * Passes a null image list, so the image step does not touch the charge's own image URL
     * fields. It also writes no new image rows.
     */
    @Override
    public Single<Integer> addOrModifyChargeRecord(Context ctx, @NonNull UserCharge charge, boolean saveAutoConfig) {
        return addOrModifyChargeRecordWithImages(ctx, charge, saveAutoConfig, null);
    }

    /**
     * Creates or updates a charge with version + 1 under the write lock. It then rewrites its
     * member rows, optionally writes the linked auto config, and updates image rows and image
     * files. The result adds charge lines changed, member rows touched and config rows written.
     * SQL failures are logged and return 0 instead of an error.
     */
    @Override
    public Single<Integer> addOrModifyChargeRecordWithImages(Context ctx, @NonNull final UserCharge charge, final boolean saveAutoConfig,
                                                            final List<UserImages> images) {
        final Context appCtx = ctx.getApplicationContext();

        return versionService.getVersion(appCtx, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {

                DBHelper helper = DBHelper.getInstance(appCtx);

                helper.getWriteLock().lock();
                try {
                    Date currentTime = new Date();

                    charge.setUpdateTime(currentTime);
                    charge.setVersion(version + 1);

                    // Client add date and detail time are only filled when missing, so editing an
                    // existing charge keeps the values it was first saved with.
                    if (charge.getClientAddDate() == null) {
                        charge.setClientAddDate(currentTime);
                    }
                    if (charge.getDetailTime() == null) {
                        charge.setDetailTime(DateUtils.getTimeFormat().format(currentTime));
                    }

                    //第一张图片作为流水的图片
                    if (images != null) {
                        // A non-null empty list clears both image fields. A null list leaves them
                        // as the caller set them.
                        if (images.size() == 0) {
                            charge.setImgUrl(null);
                            charge.setImgThumbUrl(null);
                        } else {
                            // remove(0) modifies the caller's list. The first image becomes the
                            // charge's own URL and thumbnail, and only the remaining images are
                            // saved as image rows later. For example, three images leave two rows
                            // for checkChargeImageState.
                            String imageUrl = images.remove(0).getImageUrl();
                            charge.setImgUrl(imageUrl);
                            charge.setImgThumbUrl(getThumbUrl(imageUrl));
                        }
                    }

                    // The stored row is read before createOrUpdate overwrites it. It decides the
                    // operation type, 1 when it exists and 0 when new, and is passed on so the
                    // image steps compare the old and new URLs.
                    UserCharge oldCharge = helper.getUserChargeDao().queryForId(charge.getChargeId());
                    if (oldCharge != null) {
                        charge.setOperationType(1);
                    } else {
                        charge.setOperationType(0);
                    }

                    // Runs after the old row is read and before the save, so any date folder added
                    // to the image URL is what gets stored.
                    addImageDatePath(oldCharge, charge);

                    // Charge and members share version + 1 and currentTime. A member list missing
                    // on a non-special charge throws an unchecked exception; it is not caught
                    // here, but the finally block still releases the lock.
                    int num = helper.getUserChargeDao().createOrUpdate(charge).getNumLinesChanged()
                            + syncMemberCharges(appCtx, version + 1, currentTime, charge);

                    AutoConfig autoConfig;
                    // Only charges of type 1 with a non-empty type id look up an auto config,
                    // using the type id as its primary key.
                    if (charge.getType() == 1 && !TextUtils.isEmpty(charge.getTypeId())) {
                        autoConfig = helper.getAutoConfigDao().queryForId(charge.getTypeId());
                    } else {
                        autoConfig = null;
                    }

                    // When saveAutoConfig is false, or no config was found, no config is written
                    // and its image check is skipped. The row written is the stored config
                    // reloaded, with only its operation type, time and version changed.
                    if (saveAutoConfig && autoConfig != null) {
                        AutoConfig oldConfig = helper.getAutoConfigDao().queryForId(autoConfig.getConfigId());
                        if (oldConfig != null) {
                            autoConfig.setOperationType(1);
                            autoConfig.setUpdateTime(currentTime);
                            autoConfig.setVersion(version + 1);
                            num += helper.getAutoConfigDao().update(autoConfig);
                        } else {
                            autoConfig.setOperationType(0);
                            autoConfig.setUpdateTime(currentTime);
                            autoConfig.setVersion(version + 1);
                            num += helper.getAutoConfigDao().create(autoConfig);
                        }
                        // Compares the config as stored before this write with the one just
                        // written, to decide whether an image reference must be released.
                        checkAutoConfigImageState(appCtx, oldConfig, autoConfig);
                    }

                    // Runs after the charge row is saved. It receives the image list after its
                    // first element was taken for the charge's own URL.
                    checkChargeImageState(appCtx, oldCharge, charge, images);

                    return num;
                } catch (SQLException e) {
                    logger.error("addOrModifyChargeRecord failed", e);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 图片地址不含目录时，加上按流水日期生成的目录
     */
    private void addImageDatePath(UserCharge oldCharge, UserCharge charge) {
        // Adds a date folder to a bare image file name, based on the charge date, for example
        // a.webp becomes yyyy-MM-dd/a.webp. Charges of type 1 never get the prefix.
        boolean needPath = true;
        if (charge.getType() == 1) {
            needPath = false;
        }

        // When the stored URL is a bare name, with no slash or a slash only at index 0, and the
        // new URL names the same file, the prefix is skipped. For example, stored a.webp and new
        // a.webp keep their form.
        if (oldCharge != null && !TextUtils.isEmpty(charge.getImgUrl()) && !TextUtils.isEmpty(oldCharge.getImgUrl())
                && oldCharge.getImgUrl().lastIndexOf("/") <= 0) {
            int lastIndex = charge.getImgUrl().lastIndexOf("/");
            String oldImgUrl = oldCharge.getImgUrl();
            String fileName;
            if (lastIndex > 0) {
                fileName = charge.getImgUrl().substring(lastIndex + 1);
            } else {
                fileName = charge.getImgUrl();
            }
            if (TextUtils.equals(oldImgUrl, fileName)) {
                needPath = false;
            }
        }

        // Only URLs with no slash at all get the folder. The thumbnail URL receives the same
        // folder prefix as the main URL.
        if (needPath && !TextUtils.isEmpty(charge.getImgUrl()) && charge.getImgUrl().lastIndexOf("/") == -1) {
            // The folder name uses the default locale and needs the charge date to be set.
            String datePath = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(charge.getDate());
            charge.setImgUrl(datePath + "/" + charge.getImgUrl());
            charge.setImgThumbUrl(datePath + "/" + charge.getImgThumbUrl());
        }
    }

    /**
     * Keeps image rows and image files in step with a saved charge. For an existing charge, it
     * releases each live image of the old charge and marks those rows deleted, then writes the
     * given images with the charge's version and time. All exceptions are logged and swallowed, so
     * an image failure does not surface to the caller of the charge save.
     */
    private void checkChargeImageState(Context context, @Nullable UserCharge oldCharge, UserCharge charge,
                                       List<UserImages> images) {
        ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
        try {
            Dao<UserImages, String> userImagesDao = DBHelper.getInstance(context).getUserImagesDao();

            if (oldCharge != null) {
                // The image files are removed before the rows are marked, and subscribe() blocks until
                // each delete finishes.
                for (UserImages image : userImagesDao.queryBuilder().where().eq("pid", oldCharge.getChargeId())
                        .ne("operatortype", 2).and(2).query()) {
                    imageSaver.releaseImageRef(context, image.getImageUrl()).subscribe();
                }

                // oldCharge was loaded by charge.getChargeId(), so this update targets the same
                // image rows that the release loop above just read.
                UpdateBuilder<UserImages, String> updateBuilder = userImagesDao.updateBuilder();
                updateBuilder.updateColumnValue("operatortype", 2).updateColumnValue("iversion", charge.getVersion())
                        .updateColumnValue("cwritedate", charge.getUpdateTime());
                updateBuilder.where().eq("pid", charge.getChargeId()).ne("operatortype", 2).and(2);
                updateBuilder.update();
            }

            if (images != null) {
                // Images passed in are written at operation type 1 after the mark above. An image
                // kept across an edit goes from operation type 2 back to 1 when its row already
                // exists.
                for (UserImages image : images) {
                    image.setWriteDate(charge.getUpdateTime());
                    image.setOpetatorType(1);
                    image.setVersion(charge.getVersion());
                    userImagesDao.createOrUpdate(image);
                }
            }

            // A deleted charge releases its own image URL. Otherwise the old URL is released only
            // when the new one was cleared; replacing it with another non-empty URL releases
            // nothing here.
            if (charge.getOperationType() == 2) {
                imageSaver.releaseImageRef(context, charge.getImgUrl()).subscribe();
            } else if (TextUtils.isEmpty(charge.getImgUrl()) && oldCharge != null
                    && !TextUtils.isEmpty(oldCharge.getImgUrl())) {
                imageSaver.releaseImageRef(JZApp.getAppContext(), oldCharge.getImgUrl()).subscribe();
            }
        } catch (Exception e) {
            logger.error("checkChargeImageState failed!", e);
        }
    }

    /**
     * Releases the config's image when the config is deleted, or the old config's image when the
     * new config has none. Errors are only logged. addOrModifyChargeRecordWithImages writes
     * operation types 0 or 1 only, so from there the first branch is not taken.
     */
    private void checkAutoConfigImageState(Context context, @Nullable AutoConfig oldConfig, AutoConfig config) {
        ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
        try {
            if (config.getOperationType() == 2) {
                imageSaver.releaseImageRef(context, config.getImageUrl()).subscribe();
            } else if (TextUtils.isEmpty(config.getImageUrl()) && oldConfig != null
                    && !TextUtils.isEmpty(oldConfig.getImageUrl())) {
                imageSaver.releaseImageRef(JZApp.getAppContext(), oldConfig.getImageUrl()).subscribe();
            }
        } catch (Exception e) {
            logger.error("checkAutoConfigImageState failed!", e);
        }
    }

    /**
     * Records a transfer as two new charges sharing one random UUID. id_4 has bill "4" on the out
     * account and id_3 has bill "3" on the in account. Both have the same money, memo, time,
     * version + 1 and operation type 0. Both inserts share one transaction under the write lock;
     * an SQL error yields 0.
     */
    @Override
    public Single<Integer> addTransferCharge(Context ctx, final String userId, final FundAccount outAccount, final FundAccount inAccount,
                                             final String memo, final double money) {
        final Context appCtx = ctx.getApplicationContext();
        return versionService.getVersion(appCtx, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                final DBHelper helper = DBHelper.getInstance(appCtx);

                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date currentDate = new Date();
                            long current = version + 1;
                            // The _4 and _3 suffixes after a shared prefix are what
                            // getTransferCharge and getLOTransferOrInterest use to find a charge's
                            // siblings, by cutting the id at its last underscore.
                            String id = UUID.randomUUID().toString();

                            UserCharge outCharge = new UserCharge();
                            outCharge.setChargeId(id + "_4");
                            outCharge.setDate(currentDate);
                            outCharge.setUpdateTime(currentDate);
                            outCharge.setClientAddDate(currentDate);
                            outCharge.setDetailTime(DateUtils.getTimeFormat().format(currentDate));
                            outCharge.setMoney(money);
                            outCharge.setBillId("4");
                            outCharge.setFundAccount(outAccount);
                            outCharge.setMemo(memo);
                            outCharge.setOperationType(0);
                            outCharge.setUserId(userId);
                            outCharge.setVersion(current);

                            UserCharge inCharge = new UserCharge();
                            inCharge.setChargeId(id + "_3");
                            inCharge.setDate(currentDate);
                            inCharge.setUpdateTime(currentDate);
                            inCharge.setClientAddDate(currentDate);
                            // The in charge copies the out charge's detail time string, so both
                            // legs show the same minute.
                            inCharge.setDetailTime(outCharge.getDetailTime());
                            inCharge.setMoney(money);
                            inCharge.setBillId("3");
                            inCharge.setFundAccount(inAccount);
                            inCharge.setMemo(memo);
                            inCharge.setOperationType(0);
                            inCharge.setUserId(userId);
                            inCharge.setVersion(current);

                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                            // The in charge is inserted first. No member charges are created for
                            // either leg, and the result is the sum of both insert counts.
                            int num = userChargeDao.create(inCharge);
                            return userChargeDao.create(outCharge) + num;
                        }
                    });
                } catch (SQLException e) {
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Returns this user's raw charge rows whose version is above the given one. These are the rows
     * changed locally since that version, including soft-deleted ones. Before reading, two raw
     * updates repair stored values in the whole table, for every user.
     */
    @Override
    public List<UserCharge.Raw> getChargesForSync(Context context, String uid, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

        //修正缺少毫秒的写入时间和为空的账单日期
        int fixCount = userChargeDao.executeRaw("update bk_user_charge set cwritedate = cwritedate || '.001' where length(cwritedate) = 19")
                + userChargeDao.executeRaw("UPDATE bk_user_charge SET cbilldate = substr(clientadddate, 1, 10) WHERE cbilldate is NULL;");
        // fixCount sums the rows changed by both statements. Write times of exactly 19 characters
        // get .001 appended, and a null bill date takes the first 10 characters of the client add
        // date. For example, 3 short times and 2 missing dates log 5.
        if (fixCount > 0) {
            logger.error("Fix UserCharge cwritedate count->%d", fixCount);
        }

        QueryBuilder builder = helper.getRawDao(UserCharge.Raw.class).queryBuilder();
        // No operation type filter applies, so rows marked deleted are returned and their deletion
        // is uploaded too.
        builder.where().eq("cuserid", uid).and().gt("iversion", version);
        return builder.query();
    }

    /**
     * Merges downloaded raw charges into the local table in one transaction under the write lock.
     * It returns true when the transaction commits and false when an SQLException rolls it back.
     * Exceptions other than SQLException are not caught here.
     */
    @Override
    public boolean mergeUserCharge(Context context, final String uid, final Iterator<UserCharge.Raw> charges,
                                   final long userCurVer, final long serverBaseVer) {

        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());

        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Every local row of this user with a version above userCurVer is lifted to
                    // serverBaseVer + 1, so local edits that were not part of this sync are sent
                    // again on the next upload. For example, with userCurVer 40 and serverBaseVer
                    // 55, a local row at version 43 becomes version 56.
                    long newUserVer = serverBaseVer + 1;

                    //update old charges version
                    UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
                    updateBuilder.updateColumnValue("iversion", newUserVer);
                    updateBuilder.where().eq("cuserid", uid).and().gt("iversion", userCurVer);
                    updateBuilder.update();

                    //查询已分享的账本集合用于验证是否能更新
                    QueryBuilder<ShareBooksMember, Long> shareQuery = helper.getShareBooksMemberDao().queryBuilder();
                    // Collects the distinct books in which this user is a member with a state
                    // other than 0. Type 6 charges from those books replace the local copy without
                    // a time check.
                    shareQuery.selectColumns("cbooksid");
                    shareQuery.where().eq("cmemberid", uid).ne("istate", 0).and(2);

                    // queryRaw returns each row as a string array. With one selected column, each
                    // book id is at index 0.
                    List<String[]> allResults = shareQuery.distinct().queryRaw().getResults();
                    List<String> shareBookIds = new ArrayList<>(allResults.size());
                    for (String[] id : allResults) {
                        shareBookIds.add(id[0]);
                    }

                    JZDao chargeJZDao = helper.getRawDao(UserCharge.Raw.class);

                    //查询本地数据的写入时间
                    JZFastQuery checkQuery = (JZFastQuery) chargeJZDao.fastQuery().selectColumns("cwritedate").where()
                            .eq("ichargeid", JZWhere.ARG).build();

                    while (charges.hasNext()) {
                        UserCharge.Raw charge = charges.next();
                        // Rows with a type above 12 are dropped without being stored.
                        if (charge.type > 12) {
                            continue;
                        }

                        // The check query selects only cwritedate, so localCharge is used just for
                        // the write time comparison below.
                        UserCharge.Raw localCharge = (UserCharge.Raw) checkQuery.bindArgs(charge.chargeId).queryForFirst();

                        // A charge not yet stored locally is inserted as received, with its server
                        // version and operation type.
                        if (localCharge == null) {
                            //add
                            chargeJZDao.create(charge);
                            continue;
                        }

                        // Rows owned by another user, and type 6 rows in one of the collected
                        // books, overwrite the local row regardless of write times.
                        if (!charge.userId.equals(uid)
                                || (charge.type == 6 && shareBookIds.contains(charge.booksId))) {
                            chargeJZDao.update(charge);
                            continue;
                        }

                        //写入时间相同时保留本地数据
                        if (localCharge.updateTime == null || localCharge.updateTime.compareTo(charge.updateTime) < 0) {
                            chargeJZDao.update(charge);
                        }
                    }

                    logger.debug("mergeUserCharge check OperationType of add success");

                    return true;
                }
            });
        } catch (SQLException e) {
            logger.error("mergeUserCharge failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }


    /**
     * Hard-deletes every charge row of the user at once and returns the number removed. There is
     * no version stamp, no write lock, and member rows are not touched.
     */
    @Override
    public int deleteUserCharges(Context context, String uid) throws SQLException {

        DBHelper helper = DBHelper.getInstance(context);

        Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

        DeleteBuilder<UserCharge, String> dbc = userChargeDao.deleteBuilder();
        dbc.where().eq("cuserid", uid);

        return dbc.delete();
    }

    /**
     * Builds one member charge that puts the full charge money on the member id formed from the
     * user id plus -0, for example user u1 gives member u1-0, with the given version and time.
     */
    private void createDefaultMemberCharge(DBHelper helper, UserCharge charge, long curVersion, Date curTime) throws SQLException {

        Dao<MemberCharge, Long> mcDao = helper.getMemberChargeDao();

        Member member = new Member(charge.getUserId() + "-0");
        //默认是自己
        MemberCharge memberCharge = new MemberCharge(charge, member, charge.getMoney(), curTime, curVersion, 0);

        mcDao.create(memberCharge);
    }

    /**
     * Emits the latest bill date, as the raw stored string, among charges of charge type 1 whose
     * cid is the given config id. Soft-deleted rows are included.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<String>> getLastAutoChargeDate(Context ctx, final String configId) {
        final Context context = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<String>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<String>> emitter) {
                DBHelper helper = DBHelper.getInstance(context);

                String maxCDate = null;

                try {
                    String[] strings = helper.getUserChargeDao().queryRaw("select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?", configId).getFirstResult();
                    // max() returns one row even when nothing matches, with a null column. That
                    // null becomes an empty Optional below.
                    maxCDate = strings[0];
                } catch (SQLException e) {
                    emitter.onSuccess(null);
                    return;
                }

                emitter.onSuccess(Optional.ofNullable(maxCDate));
            }
        });
    }

    /**
     * Earliest bill date for the user, in all books when booksId is null or empty. Bill ids
     * shorter than four characters and deleted rows are left out.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<Date>> getFirstChargeDate(Context ctx, final String uid, @Nullable final String booksId) {
        return getFirstChargeDateFiltered(ctx, uid, booksId, null, false);
    }

    /**
     * Builds a min(cbilldate) query for the user, adds optional book and bill filters, and parses
     * the result as yyyy-MM-dd. It emits an empty Optional when no row matches. Parse and SQL
     * failures both reach onError.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<Date>> getFirstChargeDateFiltered(Context ctx, final String uid, @Nullable final String booksId,
                                                        @Nullable final String billId, final boolean showRecycleCharge) {

        final Context context = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) {

                DBHelper helper = DBHelper.getInstance(context);
                String sql;
                //1> 查询流水
                if (!showRecycleCharge) {
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) >= 4 and uc.operatortype != 2";
                } else {
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and uc.operatortype != 2";
                }
                String[] strings = null;
                try {
                    List<String> params = new LinkedList<>();
                    params.add(uid);
                    // Each optional filter appends its clause and its argument together, so
                    // placeholders and parameters stay in the same order. With both filters the
                    // arguments are uid, booksId, billId.
                    if (!TextUtils.isEmpty(booksId)) {
                        sql += " and cbooksid=? ";
                        params.add(booksId);
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sql += " and uc.ibillid = ? ";
                        params.add(billId);
                    }
                    final String[] args = params.toArray(new String[params.size()]);

                    strings = helper.getUserChargeDao().queryRaw(sql, args).getFirstResult();

                    String date = strings[0];

                    if (TextUtils.isEmpty(date)) {
                        emitter.onSuccess(Optional.empty());
                    } else {
                        // A Locale.CHINA formatter reads the stored yyyy-MM-dd text. The result is
                        // midnight of that day in the default time zone.
                        emitter.onSuccess(Optional.of(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date)));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }


            }
        });
    }

    /**
     * Stores the day before the user's earliest client add date in preferences under SP_START_DATE
     * plus the user id. It always emits an empty Optional. When the user has no charges, nothing
     * is stored.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<Date>> initStartDate(Context ctx, final String uid) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                String sql;

                sql = "select min(uc.clientadddate) from bk_user_charge uc where uc.cuserid = ? ";


                try {

                    // No operation type filter applies, so deleted charges count toward the
                    // earliest date.
                    String[] strings = helper.getUserChargeDao().queryRaw(sql, uid).getFirstResult();

                    String date = strings[0];

                    if (!TextUtils.isEmpty(date)) {

                        // Only the leading yyyy-MM-dd is parsed; SimpleDateFormat.parse ignores
                        // the time text that follows.
                        Date cDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);

                        Calendar tmpCal = Calendar.getInstance();
                        tmpCal.setTime(cDate);
                        DateUtils.clearTime(tmpCal);
                        // The time is cleared before stepping back a day, so a first add on the
                        // 10th stores midnight of the 9th, as epoch milliseconds.
                        tmpCal.add(Calendar.DATE, -1);

                        UserPrefs.putLong(context, "SP_START_DATE" + uid, tmpCal.getTimeInMillis());
                    }

                    emitter.onSuccess(Optional.empty());
                } catch (Exception e) {
                    emitter.onError(e);
                }


            }
        });
    }

    /**
     * Earliest non-deleted bill date in one book, for all of its users. When billName is given,
     * only bill types with that name in the same book count.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<Date>> getBooksFirstChargeDate(Context ctx, @NonNull final String booksId, @Nullable final String billName) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) {
                DBHelper helper = DBHelper.getInstance(context);

                //1> 查询流水
                String date = null;

                try {
                    String[] strings = null;

                    // An empty or null billName skips the join with bk_user_bill_type. Otherwise
                    // charges are matched to bill types by bill id and book id together.
                    if (TextUtils.isEmpty(billName)) {
                        strings = helper.getUserChargeDao().queryRaw("select min(uc.cbilldate) from bk_user_charge uc where uc.cbooksid = ? and uc.operatortype != 2", booksId).getFirstResult();
                    } else {
                        strings = helper.getUserChargeDao().queryRaw("select min(uc.cbilldate) from bk_user_charge uc, bk_user_bill_type bt where uc.cbooksid=? and uc.ibillid = bt.cbillid and bt.cname=? and uc.cbooksid = bt.cbooksid and uc.operatortype != 2"
                                , booksId, billName).getFirstResult();
                    }

                    date = strings[0];

                    if (TextUtils.isEmpty(date)) {
                        emitter.onSuccess(Optional.empty());
                    } else {
                        emitter.onSuccess(Optional.of(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date)));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Writes one transfer leg as a new charge under the write lock. A type of "3" gives bill id
     * "3"; any other type gives "4". All date fields come from the caller's currentDate instead of
     * now. The id is a bare UUID, with no _3 or _4 suffix. An SQL error ends in 0.
     */
    @Override
    public Single<Integer> addSingleTransferCharge(Context ctx, String userId, FundAccount fundAccount, Date currentDate, String memo, double money, String type) {
        final Context appCtx = ctx.getApplicationContext();
        return versionService.getVersion(appCtx, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                final DBHelper helper = DBHelper.getInstance(appCtx);

                helper.getWriteLock().lock();
                try {

                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int num = 0;

                            long current = version + 1;

                            final UserCharge charge = new UserCharge();
                            final String id = UUID.randomUUID().toString();

                            charge.setChargeId(id);

                            charge.setDate(currentDate);

                            charge.setUpdateTime(currentDate);
                            charge.setClientAddDate(currentDate);


                            charge.setDetailTime(DateUtils.getTimeFormat().format(currentDate));//详细时间

                            charge.setMoney(money);

                            // type must not be null, since equals is called on it.
                            if (type.equals("3")) {
                                charge.setBillId("3");
                            } else {
                                charge.setBillId("4");
                            }

                            charge.setFundAccount(fundAccount);
                            charge.setMemo(memo);
                            charge.setOperationType(0);
                            charge.setUserId(userId);
                            charge.setVersion(current);

                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                            num += userChargeDao.create(charge);
                            return num;
                        }
                    });
                } catch (SQLException e) {

                } finally {
                    helper.getWriteLock().unlock();
                }

                return 0;
            }
        });
    }

    /**
     * Runs an SQL statement kept in the string resources with three bound values: the current time
     * as yyyy-MM-dd HH:mm:ss.SSS, version + 1 as text, and the user id. Emits the count executeRaw
     * reports. No write lock or transaction is taken here.
     */
    @Override
    public Single<Integer> addDefaultChargeMemberForOldCharge(Context context, String userId) {
        final Context appCtx = context.getApplicationContext();

        return versionService.getVersion(appCtx, userId).flatMap(new Function<Long, Single<Integer>>() {

            @Override
            public Single<Integer> apply(Long version) throws Exception {
                long curV = version + 1;

                DBHelper helper = DBHelper.getInstance(appCtx);

                String chargeMemberSql = appCtx.getString(R.string.addDefaultChargeMemberForOldCharge);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

                // The arguments are bound in the order the resource statement expects: time,
                // version, user id.
                int count = helper.getUserChargeDao().executeRaw(chargeMemberSql, formatter.format(new Date()), String.valueOf(curV), userId);

                return Single.just(count);
            }
        });
    }

    /**
     * Runs the resource SQL with version + 1 as its only bound value. The version is fetched from
     * getVersion called with a null user id.
     */
    @Override
    public Single<Integer> fixChargeMemberNotDeleteProblem(Context context, String userId) {
        final Context appCtx = context.getApplicationContext();

        return versionService.getVersion(appCtx, null).flatMap(new Function<Long, Single<Integer>>() {

            @Override
            public Single<Integer> apply(Long version) throws Exception {
                long curV = version + 1;

                DBHelper helper = DBHelper.getInstance(appCtx);

                String chargeMemberSql = appCtx.getString(R.string.fixChargeMemberNotDeleteProblem);

                int count = helper.getUserChargeDao().executeRaw(chargeMemberSql, String.valueOf(curV));

                return Single.just(count);
            }
        });

    }

    /**
     * Finds the charge linked to a parent charge through their shared id prefix, the text before
     * the last underscore. Bills 7 and 8 look their partner up by key. Bills 5 and 6 scan the
     * user's charges with that prefix. Any other bill id gives an empty result. The match gets its
     * bill type attached.
     */
    @Override
    public Single<Optional<UserCharge>> getLOTransferOrInterest(Context context, String userId, UserCharge parent, boolean isTransfer) {
        final Context appCtx = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appCtx);
                    UserCharge userCharge = null;

                    String billId = parent.getBillId();

                    // The parent id must contain an underscore; otherwise lastIndexOf gives -1 and
                    // substring throws.
                    int lastIndex = parent.getChargeId().lastIndexOf('_');
                    String idPrefix = parent.getChargeId().substring(0, lastIndex);

                    // For example, parent abc_7 with isTransfer true tries abc_6. If that row is
                    // absent, it tries abc_8. For bill 8 the pairs swap.
                    if (billId.equals("7") || billId.equals("8")) {
                        String billId2;
                        if (billId.equals("7")) {
                            billId2 = isTransfer ? "6" : "5";
                        } else {
                            billId2 = isTransfer ? "5" : "6";
                        }

                        userCharge = helper.getUserChargeDao().queryForId(idPrefix + "_" + billId2);

                        if (userCharge == null) {
                            billId2 = billId.equals("7") ? "8" : "7";

                            userCharge = helper.getUserChargeDao().queryForId(idPrefix + "_" + billId2);
                        }

                    } else if (billId.equals("5") || billId.equals("6")) {
                        // The like pattern prefix_% finds every sibling of the parent, and the
                        // parent itself is excluded by id.
                        Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                        List<UserCharge> charges = userChargeDao.queryBuilder().where()
                                .eq("cuserid", userId)
                                .like("ichargeid", idPrefix + "_%")
                                .ne("ichargeid", parent.getChargeId())
                                .and(3).query();

                        // The sibling of bill 7 or 8 that the pairing above leads back from:
                        // 8 (transfer) or 7 for bill 5, 7 (transfer) or 8 for bill 6.
                        for (UserCharge charge : charges) {
                            // When several siblings match, the last one in query order is kept.
                            if (isTransfer) {
                                if (charge.getBillId().equals(billId.equals("5") ? "8" : "7")) {
                                    userCharge = charge;
                                }
                            } else {
                                if (charge.getBillId().equals(billId.equals("5") ? "7" : "8")) {
                                    userCharge = charge;
                                }
                            }
                        }
                    }

                    // Only a found charge gets its bill type. An empty result skips the extra
                    // lookup.
                    if (userCharge != null) {
                        userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, userCharge.getChargeId()));
                    }
                    emitter.onSuccess(Optional.ofNullable(userCharge));
                } catch (SQLException e) {
                    emitter.onError(e);
                    logger.error("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    /**
     * Loads the legs of a transfer into a three-slot array: index 0 holds bill "4", index 1 bill
     * "3", index 2 bill "29". Slots with no match stay null. A missing charge, or a bill id longer
     * than three characters, raises an exception that Single.create turns into an error.
     */
    @Override
    public Single<UserCharge[]> getTransferCharges(Context ctx, String ichargeid) {
        final Context appCtx = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<UserCharge[]>() {
            @Override
            public void subscribe(SingleEmitter<UserCharge[]> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appCtx);

                //1> 查询流水
                UserCharge charge = helper.getUserChargeDao().queryForId(ichargeid);

                if (charge == null) {
                    throw new RuntimeException("找不到该流水！");
                }

                QueryBuilder<UserCharge, String> chargeQuery = helper.getUserChargeDao().queryBuilder();

                // Bill ids of up to three characters pass this check. For example "3", "4" and
                // "29" pass, while four-character ids are rejected.
                if (charge.getBillId().length() > 3) {
                    throw new RuntimeException("非转账流水！");
                }

                final List<UserCharge> cs;
                // Starting from a bill 29 charge, siblings are found by id prefix plus the same
                // user, bill date, charge type and type id, excluding deleted rows.
                if ("29".equals(charge.getBillId())) {
                    int index = ichargeid.lastIndexOf("_");
                    if (index == -1) {
                        throw new RuntimeException("转账手续费流水格式不对啊！");
                    }
                    String cchargeid = ichargeid.substring(0, index);

                    cs = chargeQuery.where()
                            .like("ichargeid", cchargeid + "_%")
                            .eq("cuserid", charge.getUserId())
                            .eq("cbilldate", charge.getDate())
                            .eq("ichargetype", charge.getType())
                            .eq("cid", charge.getTypeId())
                            .ne("operatortype", 2)
                            .and(6)
                            .query();
                } else {
                    // Otherwise the id prefix is not used. Rows need the same user, date, charge
                    // type and type id, must not be deleted, and must be either bill 3 or 4 with
                    // the same money, or bill 29 with a different money.
                    cs = chargeQuery.where()
                            .eq("cuserid", charge.getUserId())
                            .eq("cbilldate", charge.getDate())
                            .eq("ichargetype", charge.getType())
                            .eq("cid", charge.getTypeId())
                            .ne("operatortype", 2)
                            .eq("imoney", charge.getMoney())
                            .in("ibillid", "3", "4")
                            .and(2)
                            .ne("imoney", charge.getMoney())
                            .eq("ibillid", "29")
                            .and(2)
                            .or(2)
                            .and(6)
                            .query();
                }

                // Each leg found gets its bill type attached. When two rows share a bill id, the
                // later one overwrites the slot.
                UserCharge[] ret = new UserCharge[3];
                UserBillType billType;

                for (UserCharge uc : cs) {

                    if ("4".equals(uc.getBillId())) {
                        billType = UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, uc.getChargeId());

                        ret[0] = uc;
                        uc.setUserBillType(billType);
                    } else if ("3".equals(uc.getBillId())) {
                        billType = UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, uc.getChargeId());

                        ret[1] = uc;
                        uc.setUserBillType(billType);
                    } else if ("29".equals(uc.getBillId())) {
                        billType = UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, uc.getChargeId());

                        ret[2] = uc;
                        uc.setUserBillType(billType);
                    }
                }

                emitter.onSuccess(ret);
            }
        });
    }

    /**
     * Returns the first other charge with the same id prefix and user, skipping bills 5 and 6,
     * with its bill type attached. For example, abc_4 can return abc_3. A missing charge raises an
     * error; no match gives an empty Optional.
     */
    @Override
    public Single<com.lormevio.accounting.util.Optional<com.lormevio.accounting.db.UserCharge>> getTransferCharge(Context ctx, final String chargeid) {
        final Context appCtx = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {

                UserCharge userCharge = null;
                try {
                    DBHelper helper = DBHelper.getInstance(appCtx);
                    UserCharge charge = helper.getUserChargeDao().queryForId(chargeid);
                    if (charge == null) {
                        throw new RuntimeException("找不到该流水！");
                    }

                    // The charge id must contain an underscore, or substring throws.
                    int lastIndex = charge.getChargeId().lastIndexOf('_');
                    String idPrefix = charge.getChargeId().substring(0, lastIndex);

                    QueryBuilder<UserCharge, String> op = helper.getUserChargeDao().queryBuilder();

                    // Deleted siblings are not filtered out. and(4) combines the four clauses
                    // above it.
                    userCharge = op
                            .where()
                            .ne("ichargeid", chargeid)
                            .like("ichargeid", idPrefix + "_%")
                            .eq("cuserid", charge.getUserId())
                            .notIn("ibillid", "5", "6")
                            .and(4)
                            .queryForFirst();

                    if (userCharge != null) {
                        userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, userCharge.getChargeId()));
                    }

                    emitter.onSuccess(Optional.ofNullable(userCharge));
                } catch (SQLException e) {
                    emitter.onError(e);
                    logger.error("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * Emits true when the user has at least one charge row. Deleted rows count too.
     */
    @Override
    public Single<Boolean> hasUserCharge(Context context, final String uid) {
        final Context appCtx = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appCtx);
                    // count(1) returns one row even when nothing matches, so the value read is 0
                    // for a user without charges.
                    long count = helper.getUserChargeDao().queryRawValue("select count(1) from bk_user_charge where cuserid=?", uid);

                    emitter.onSuccess(count > 0);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Counts non-deleted charges of the same user, bill type, money, book and fund account,
     * leaving out charge type 1. The charge passed in must carry its bill type and fund account;
     * money is compared as an exact double.
     */
    @Override
    public Single<Integer> countSameCharges(Context context, final com.lormevio.accounting.db.UserCharge userCharge) {

        final Context appCtx = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                try {

                    String userId = userCharge.getUserId();
                    String typeId = userCharge.getUserBillType().getBillId();
                    double money = userCharge.getMoney();
                    String bookId = userCharge.getBooksId();
                    String fundId = userCharge.getFundAccount().getFundId();

                    DBHelper helper = DBHelper.getInstance(appCtx);
                    QueryBuilder<UserCharge, String> query = helper.getUserChargeDao().queryBuilder();
                    // and(7) joins all seven clauses, so every condition must hold.
                    query.where()
                            .eq("cuserid", userId)
                            .eq("ibillid", typeId)
                            .eq("imoney", money)
                            .eq("cbooksid", bookId)
                            .eq("ifunsid", fundId)
                            .ne("ichargetype", 1)
                            .ne("operatortype", 2)
                            .and(7);

                    emitter.onSuccess((int) query.countOf());
                } catch (Exception e) {
                    emitter.onError(e);
                }


            }
        });
    }

    /**
     * Lists charges with a non-empty image URL, newest first, each decorated with its book, member
     * charges and bill type. An empty ownId covers the user's own charges plus those in books
     * where the user is a member with state 0. A shared-book ownId covers that book's state-0
     * members. Any other ownId covers the user's own charges in that book.
     */
    @Override
    public Single<List<UserCharge>> getImageCharges(Context context, final String uid, @Nullable final String ownId) {
        final Context appCtx = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appCtx);

                QueryBuilder<UserCharge, String> query;
                // The three branches differ only in the where clause. Ordering, decoration and the
                // emitted list are shared below.
                if (TextUtils.isEmpty(ownId)) {
                    //所有
                    QueryBuilder<ShareBooksMember, Long> shareQuery = helper.getShareBooksMemberDao().queryBuilder();
                    shareQuery.selectColumns("cbooksid");
                    shareQuery.where().eq("cmemberid", uid).eq("istate", 0).and(2);

                    query = helper.getUserChargeDao().queryBuilder();
                    // or(2) joins "own user" with "in a shared book". and(5) then adds the four
                    // image, charge type and operation type filters. Charge types 2, 8 and 9 are
                    // excluded only in this branch.
                    query.where()
                            .isNotNull("cimgurl")
                            .ne("cimgurl", "")
                            .notIn("ichargetype", 2, 8, 9)
                            .ne("operatortype", 2)
                            .eq("cuserid", uid)
                            .in("cbooksid", shareQuery)
                            .or(2)
                            .and(5);
                } else if (helper.getShareBooksDao().idExists(ownId)) {
                    // The subquery picks the member ids with state 0 in book ownId, so charges by
                    // members in other states are left out.
                    QueryBuilder<ShareBooksMember, Long> shareQuery = helper.getShareBooksMemberDao().queryBuilder();
                    shareQuery.selectColumns("cmemberid");
                    shareQuery.where().eq("cbooksid", ownId).eq("istate", 0).and(2);

                    query = helper.getUserChargeDao().queryBuilder();
                    query.where()
                            .isNotNull("cimgurl")
                            .ne("cimgurl", "")
                            .ne("operatortype", 2)
                            .in("cuserid", shareQuery).eq("cbooksid", ownId).and(5);
                } else {
                    query = helper.getUserChargeDao().queryBuilder();
                    query.where()
                            .eq("cuserid", uid)
                            .isNotNull("cimgurl")
                            .ne("cimgurl", "")
                            .eq("cbooksid", ownId)
                            .ne("operatortype", 2).and(5);
                }

                // Sorting by bill date, then detail time, then write time, all descending, puts
                // the most recent charge first even within one day.
                query.orderBy("cbilldate", false);
                query.orderBy("cdetaildate", false);
                query.orderBy("cwritedate", false);

                List<UserCharge> charges = query.query();

                for (UserCharge uc : charges) {
                    // Charges from other users get the shared book and a single display member
                    // carrying the full money. The member's name is the mark the current user set
                    // for that friend in that book, or ?? when none exists.
                    if (!TextUtils.equals(uc.getUserId(), uid)) {
                        AccountBook ab = helper.getShareBooksDao().queryForId(uc.getBooksId());
                        uc.setAccountBook(ab);

                        ShareBooksFriendsMark friendMark = helper.getShareBooksFriendsMarksDao().queryBuilder()
                                .where()
                                .eq("cbooksid", uc.getBooksId())
                                .eq("cuserid", uid)
                                .eq("cfriendid", uc.getUserId())
                                .and(3)
                                .queryForFirst();

                        //没有备注时使用默认名
                        Member member = new Member(uc.getUserId(), friendMark == null ? "??" : friendMark.getMark(), uc.getUserId(), null, null, 0L, 0);

                        MemberCharge memberCharge = new MemberCharge(uc, member, uc.getMoney());

                        uc.setMemberCharges(new ArrayList<>(Collections.singleton(memberCharge)));
                    } else if (uc.getBooksId() != null && helper.getShareBooksDao().idExists(uc.getBooksId())) {

                        // Own charges in a shared book get the book but no member list.
                        AccountBook ab = helper.getShareBooksDao().queryForId(uc.getBooksId());
                        uc.setAccountBook(ab);

                        uc.setMemberCharges(null);
                    } else {
                        // Other own charges get their stored member rows and, when a book id is
                        // set, the book from the books type DAO.
                        QueryBuilder<MemberCharge, Long> mcQ = helper.getMemberChargeDao().queryBuilder();
                        mcQ.where().eq("ichargeid", uc.getChargeId());
                        uc.setMemberCharges(new ArrayList<>(mcQ.query()));

                        if (uc.getBooksId() != null) {
                            AccountBook ba = helper.getBooksTypeDao().queryForId(uc.getBooksId());
                            uc.setAccountBook(ba);
                        }
                    }

                    // Every listed charge gets its bill type, whichever branch it took.
                    uc.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appCtx, uc.getChargeId()));
                }

                emitter.onSuccess(charges);
            }
        });
    }


    /**
     * Emits the latest non-deleted charge of bill 27 or 28 on the given fund account, by bill date
     * and then detail time, or empty when none exists.
     */
    @Override
    public Single<Optional<UserCharge>> getLastRepaymentCharge(Context context, final String uid, final String accountId) {
        final Context appCtx = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appCtx);

                QueryBuilder<UserCharge, String> query = helper.getUserChargeDao().queryBuilder();

                query.where()
                        .eq("cuserid", uid)
                        .eq("ifunsid", accountId)
                        .in("ibillid", "27", "28")
                        .ne("operatortype", 2)
                        .and(4);

                query.orderBy("cbilldate", false);
                query.orderBy("cdetaildate", false);

                // The whole matching list is loaded and only its first element is used.
                List<UserCharge> items = query.query();

                if (items.isEmpty()) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    emitter.onSuccess(Optional.of(items.get(0)));
                }
            }
        });
    }

    /**
     * Emits the signed money of a non-deleted charge whose cid is the user id, with bill 25 or 26
     * and charge type 8 or 9. Bill 25 gives a positive value and bill 26 a negative one; no match
     * gives 0.
     */
    @Override
    public Single<Double> getBalanceAdjustMoney(Context context, String userId) {
        final Context appCtx = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appCtx);
                QueryBuilder<UserCharge, String> query = helper.getUserChargeDao().queryBuilder();

                query.where()
                        .eq("cid", userId)
                        .in("ibillid", "25", "26")
                        .in("ichargetype", 8, 9)
                        .ne("operatortype", 2)
                        .and(4);

                // queryForFirst applies no ordering. For example, a bill 26 charge with money 12.5
                // yields -12.5.
                UserCharge userCharge = query.queryForFirst();
                double delta = 0d;
                if (userCharge != null) {
                    if ("25".equals(userCharge.getBillId())) {
                        delta = userCharge.getMoney();
                    } else {
                        delta = -userCharge.getMoney();
                    }
                }

                emitter.onSuccess(delta);
            }
        });
    }

    /**
     * Emits the earliest bill date between minDate and maxDate on a fund account. Only non-deleted
     * charges count whose bill type has itype 1, and bills 27 and 28 are excluded.
     */
    @Override
    public Single<java.util.Date> getFirstIncomeDate(Context context, String uid, String fundId, java.util.Date minDate, java.util.Date maxDate) {
        final Context appCtx = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<java.util.Date>() {
            @Override
            public void subscribe(SingleEmitter<java.util.Date> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appCtx);
                QueryBuilder<UserCharge, String> query = helper.getUserChargeDao().queryBuilder();
                QueryBuilder<UserBillType, Long> billQuery = helper.getUserBillTypeDao().queryBuilder();

                query.where()
                        .eq("cuserid", uid)
                        .eq("ifunsid", fundId)
                        .ge("cbilldate", minDate)
                        .le("cbilldate", maxDate)
                        .notIn("ibillid", "27", "28")
                        .ne("operatortype", 2)
                        .and(6);

                billQuery.where().eq("itype", 1);

                // The join keeps only charges whose bill id matches a bill type with itype 1.
                query.join("ibillid", "cbillid", billQuery);

                query.selectRaw("min(cbilldate)");
                String[] result = query.queryRawFirst();

                // minDate is the fallback only when the result row has no columns. Otherwise the
                // first column is parsed by DateUtils.parseDate.
                if (result.length == 0) {
                    emitter.onSuccess(minDate);
                } else {
                    emitter.onSuccess(DateUtils.parseDate(result[0]));
                }

            }
        });
    }

    /**
     * Runs the resource SQL with the user id bound three times and emits its single value,
     * narrowed to int.
     */
    @Override
    public Single<Integer> getUserChargeCount(Context context, String userId) {
        final Context appCtx = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {

                String sql = appCtx.getString(R.string.getUserChargeCount);
                DBHelper helper = DBHelper.getInstance(appCtx);
                long count = helper.getUserChargeDao().queryRawValue(sql, userId, userId, userId);

                emitter.onSuccess((int) count);
            }
        });
    }

    /**
     * Sets one charge's organize type, with version + 1 from getVersionSync, the current time and
     * operation type 1. Emits 0 for a missing or deleted charge, otherwise the rows updated. This
     * runs without the write lock.
     */
    @Override
    public Single<Integer> updateChargeOrganizeType(Context ctx, String chargeId, int organizeType) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();

                UserCharge charge = dao.queryForId(chargeId);

                if (charge == null || charge.getOperationType() == 2) {
                    emitter.onSuccess(0);
                    return;
                }

                charge.setUpdateTime(new Date());
                // getVersionSync is called inside subscribe, so the version is read on the thread
                // that subscribes.
                charge.setVersion(versionService.getVersionSync(context, charge.getUserId()) + 1);
                charge.setOperationType(1);
                charge.setOrganizeType(organizeType);

                emitter.onSuccess(dao.update(charge));
            }
        });
    }

    /**
     * Resets the organize type to 0 on the owner's listed charges in one statement, stamping
     * version + 1, the current time and operation type 1.
     */
    @Override
    public Single<Integer> resetChargeOrganizeType(Context ctx, String ownerId, Set<String> chargeIds) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                long currentVer = versionService.getVersionSync(context, ownerId);
                DBHelper helper = DBHelper.getInstance(context);

                UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
                updateBuilder.updateColumnValue("iversion", currentVer + 1);
                updateBuilder.updateColumnValue("cwritedate", new Date());
                updateBuilder.updateColumnValue("operatortype", 1);
                updateBuilder.updateColumnValue("ireorganizetype", 0);

                // Only rows that are not deleted and not already at 0 change. For example, 5 ids
                // with 2 already at 0 and 1 deleted update 2 rows.
                updateBuilder.where()
                        .eq("cuserid", ownerId)
                        .in("ichargeid", chargeIds)
                        .ne("operatortype", 2)
                        .ne("ireorganizetype", 0)
                        .and(4);

                emitter.onSuccess(updateBuilder.update());
            }
        });
    }

    /**
     * Sums two parts for a fund account. The first is charge type 3 rows with bills 11, 12, 35 or
     * 36, dated from start to end and not after now. The second is a total from a resource SQL
     * query. Each part is rounded with AppUtils.round before the two are added.
     */
    @Override
    public Single<Double> getTotalInstallmentChargeMoney(Context ctx, String uid, String accountId, Date startDate, Date endDate) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();

                QueryBuilder<UserCharge, String> totalBuilder = dao.queryBuilder();
                // selectRaw replaces the column list, so the raw result is one row holding the sum
                // as text.
                totalBuilder.selectRaw("sum(imoney)");

                totalBuilder.where()
                        .eq("cuserid", uid)
                        .eq("ifunsid", accountId)
                        .eq("ichargetype", 3)
                        .ge("cbilldate", startDate)
                        .le("cbilldate", endDate)
                        .le("cbilldate", new Date())
                        .in("ibillid", "11", "12", "35", "36")
                        .ne("operatortype", 2)
                        .and(8);

                List<String[]> results = totalBuilder.queryRaw().getResults();

                double totalExpend = 0d;

                // sum() over no rows gives a null column, read as empty, so that part adds 0.
                if (results != null && !results.isEmpty()) {
                    String result = results.get(0)[0];
                    if (!TextUtils.isEmpty(result)) {
                        double total = Double.valueOf(result);
                        totalExpend += AppUtils.round(total);
                    }
                }

                String sql = context.getResources().getString(R.string.getTotalInstallmentChargeMoney);
                //结束日期加一天
                Calendar c = DateUtils.getCalendar();
                // The resource query receives start, end plus one day, and today's date as
                // formatted strings, in that order after the user and account ids.
                c.setTime(endDate);
                c.add(Calendar.DATE, 1);

                SimpleDateFormat format = DateUtils.getDateFormat();
                String curDate = format.format(new Date());

                double totalInstalledExpend = 0d;
                // The second part is rounded the same way and added to totalInstalledExpend, which
                // starts at 0.
                List<String[]> queryRaw = dao.queryRaw(sql, uid, accountId, DateUtils.formatDate(startDate), DateUtils.formatDate(c.getTime()), curDate).getResults();

                if (queryRaw != null && !queryRaw.isEmpty()) {
                    String money = queryRaw.get(0)[0];
                    if (!TextUtils.isEmpty(money)) {
                        totalInstalledExpend += AppUtils.round(Double.valueOf(money));
                    }
                }

                emitter.onSuccess(totalExpend + totalInstalledExpend);
            }
        });
    }

    /**
     * Emits the total money of non-deleted charge type 11 rows with the given cid for the user, or
     * 0 when nothing matches.
     */
    @Override
    public Single<Double> getTotalArchiveMoney(Context ctx, String uid, String typeId) {
        final Context context = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {

                DBHelper helper = DBHelper.getInstance(context);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                // Concatenating with '' makes the sum come back as text. With no rows the value is
                // empty, which adds 0.
                builder.selectRaw("sum(imoney) || ''");

                builder.where()
                        .eq("ichargetype", 11)
                        .eq("cid", typeId)
                        .eq("cuserid", uid)
                        .ne("operatortype", 2)
                        .and(4);

                List<String[]> result = builder.queryRaw().getResults();
                double money = 0d;

                if (result != null && !result.isEmpty() && !TextUtils.isEmpty(result.get(0)[0])) {
                    money += Double.valueOf(result.get(0)[0]);
                }

                emitter.onSuccess(money);
            }
        });
    }

    /**
     * Emits the rounded sum of two totals from a resource SQL query for a fund account between
     * beginDate and the earlier of endDate and now.
     */
    @Override
    public Single<Double> getTotalCantInstalmentSpecialCharge(Context context, String uid, String fundId, Date beginDate, Date endDate) {
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                String sql = context.getResources().getString(R.string.getTotalCantInstalmentSpecialCharge);
                Calendar instance = DateUtils.getCalendar();
                Calendar end = DateUtils.getCalendar();
                end.setTime(endDate);
                // realEnd starts as now and switches to endDate when now is not before it, so the
                // later of the two is never used.
                Calendar realEnd = instance;
                if (!instance.before(end)) {
                    realEnd = end;
                }

                DBHelper dbHelper = DBHelper.getInstance(context);
                String start = DateUtils.formatDate(beginDate);
                String strEnd = DateUtils.formatDate(realEnd.getTime());
                // The same four arguments are bound twice, one set per part of the query.
                List<String[]> queryRaw = dbHelper.getUserChargeDao().queryRaw(sql, uid, fundId, start, strEnd, uid, fundId, start, strEnd).getResults();

                double money = 0d;

                // The result must hold at least two rows: the first is read as the charge total
                // and the second as the repayment total. Each is rounded before adding.
                if (queryRaw != null && !queryRaw.isEmpty()) {
                    String charge = queryRaw.get(0)[0];
                    String repayment = queryRaw.get(1)[0];
                    if (!TextUtils.isEmpty(charge)) {
                        money += AppUtils.round(Double.valueOf(charge));
                    }
                    if (!TextUtils.isEmpty(repayment)) {
                        money += AppUtils.round(Double.valueOf(repayment));
                    }
                }

                emitter.onSuccess(money);
            }
        });
    }

    /**
     * Clears a charge's audio URL and saves it as operation type 1 with version + 1, under the
     * write lock. The charge itself stays live.
     */
    @Override
    public Single<Integer> deleteVoiceItemCharge(Context ctx, @NonNull final String chargeId) {

        final Context context = ctx.getApplicationContext();

        // blockingGet() blocks the calling thread until the detail query finishes. The charge must exist,
        // because its user id is read right away.
        Optional<UserCharge> opCharge = getChargeDetail(context, chargeId).blockingGet();
        UserCharge charge = opCharge.orNull();

        return versionService.getVersion(context, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                helper.getWriteLock().lock();

                try {

                    int num = 0;
                    long currentVer = version + 1;
                    Date currentTime = new Date();
                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                    // Operation type 1 marks this as an edit, so the cleared audio field is picked
                    // up by the next sync.
                    charge.setOperationType(1);
                    charge.setAudioUrl("");
                    charge.setVersion(currentVer);
                    charge.setUpdateTime(currentTime);

                    num += userChargeDao.update(charge);

                    return num;
                } catch (SQLException e) {
                    logger.error("deleteVoiceItemCharge failed->" + charge, e);

                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });


    }
}
