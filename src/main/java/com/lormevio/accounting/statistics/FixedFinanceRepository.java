/*
 * Keeps fixed-term finance products and the type-7 user charges tied to them in the local ORMLite
 * database, and returns most results as RxJava Singles. The Single-returning write methods first
 * get the user's last version from the VersionProvider. They then hold DBHelper's write lock and,
 * apart from recalcInterest, run in a transaction, stamping every touched row with lastVersion +
 * 1. deleteProduct marks rows with operator type 2 instead of removing them, and every
 * Single-returning query leaves those rows out. After product or charge edits, the interest
 * records (bill id 19) are marked removed by resetInterestCharges and rebuilt through
 * shouldAccrue, generateInterestCharges, calcInterest and createInterestCharge, one record per
 * date.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FixedFinanceRepository implements FinProductCalculator{

    /***
     * 记录版本号提供者
     */
    private VersionProvider versionProvider;

    /**
     * Only the VersionProvider is injected. Database access goes through DBHelper.getInstance on
     * every call, so an instance keeps no other state between calls.
     */
    public FixedFinanceRepository(VersionProvider versionProvider){
        this.versionProvider = versionProvider;
    }

    /**
     * Emits Optional.ofNullable of the first product with this id whose operator type is not 2, so
     * a missing or removed product gives an empty Optional rather than an error. SQL failures are
     * sent to onError. The query runs again on each subscription, on the subscribing thread.
     */
    @Override
    public Single<Optional<FixedFinanceProduct>> getProductById(final Context context, final String productId) {
        // The application context is taken before the deferred work is built, so the Single does
        // not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<FixedFinanceProduct>> emitter) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<FixedFinanceProduct, String> queryBuilder = helper.getFixedFinanceProductDao().queryBuilder();
                    queryBuilder.where()
                            .eq("cproductid", productId)
                            .ne("operatortype", 2)//不查询已经删除的产品
                            .and(2);
                    FixedFinanceProduct p = queryBuilder.queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(p));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Inserts a new product, its remind if any, and a pair of transfer charges (bill id 4 on the
     * target fund, bill id 3 on thisFund) for the product's money. It then writes interest records
     * at once if the accrual point has already passed. Emits the sum of changed row counts.
     */
    @Override
    public Single<Integer> createProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // getVersion runs first and its value is read inside map, so every row this call writes
        // shares one version, one above the last known.
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        // The write lock is taken before the transaction and released in finally.
                        // Callers that take the same lock are serialized even when the transaction
                        // throws.
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    // All rows written in this transaction get this one version,
                                    // so a later query for versions above lastVersion returns them
                                    // together.
                                    long version = lastVersion + 1;
                                    Dao<FixedFinanceProduct, String> finDao = instance.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    int result = 0;
                                    product.setUpdateTime(now);
                                    product.setVersion(version);
                                    // Operator type 0 is what this class writes on creation.
                                    // Updates write 1 and deletions write 2, and reads exclude 2.
                                    product.setOperatorType(0);
                                    result += finDao.create(product);
                                    Remind remind = product.getRemind();
                                    if(remind != null){
                                        remind.setUpdateTime(now);
                                        remind.setOperationType(0);
                                        // Every remind saved by create, update or delete here has
                                        // its last remind date cleared and gets the product's
                                        // version.
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(version);
                                        result += remindDao.create(remind);
                                    }
                                    // Both transfer charges share a random UUID prefix and differ
                                    // only by a bill-id suffix (<uuid>_4 and <uuid>_3). Their type
                                    // id is productId_millis, which getRelatedCharges uses to find
                                    // one from the other.
                                    UUID uuid = UUID.randomUUID();
                                    String relateId = uuid.toString();
                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();
                                    //生成存钱到定期业务和从活期扣款业务
                                    //存钱
                                    UserCharge banked = new UserCharge(relateId + "_4");
                                    banked.setBillId("4");
                                    banked.setFundAccount(product.getTargetFund());
                                    banked.setMoney(product.getMoney());
                                    // fillInterestCharge sets money again from the product and
                                    // also sets date (the send date), user, version, type 7, type
                                    // id and operation type 0.
                                    result += chargeDao.create(fillInterestCharge(banked, product, typeId, version, now, 0));
                                    //扣款
                                    UserCharge charge = new UserCharge(relateId + "_3");
                                    charge.setBillId("3");
                                    charge.setFundAccount(product.getThisFund());
                                    charge.setMoney(product.getMoney());
                                    result += chargeDao.create(fillInterestCharge(charge, product, typeId, version, now, 0));
                                    //判断计息终点
                                    boolean accrue = shouldAccrue(product, null);
                                    if(accrue){
                                        //生成计息业务
                                        result += generateInterestCharges(instance, product, version);
                                    }
                                    // The emitted count adds up the product row, the optional
                                    // remind, the two transfers and any interest records created.
                                    return result;
                                }
                            });
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Rewrites an existing product, its remind and its transfer pair, then throws away and
     * rebuilds the product's interest records, since money, dates, term or rate may have changed.
     * The product and all rows touched get operator type 1 and the new version.
     */
    @Override
    public Single<Integer> updateProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    long version = lastVersion + 1;
                                    Dao<FixedFinanceProduct, String> finDao = instance.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    int result = 0;
                                    product.setUpdateTime(now);
                                    product.setVersion(version);
                                    product.setOperatorType(1);
                                    // update expects the product row to exist already. Unlike the
                                    // remind below, a missing product is not created.
                                    result += finDao.update(product);
                                    Remind remind = product.getRemind();
                                    if(remind != null){
                                        //更新时间和操作类型
                                        remind.setUpdateTime(now);
                                        remind.setOperationType(1);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(version);
                                        // createOrUpdate lets an edit attach a remind that did not
                                        // exist before. The changed-line count is added to the
                                        // result.
                                        int updated = remindDao.createOrUpdate(remind).getNumLinesChanged();
                                        result+=updated;
                                    }
                                    //update发送资金业务
                                    QueryBuilder<UserCharge, String> queryBuilder = chargeDao.queryBuilder();
                                    // Finds the product's live transfer charges: charge type 7,
                                    // bill id 3 or 4, and a cid beginning with the product id.
                                    queryBuilder.where().eq("cuserid",product.getUserId())
                                            .eq("ichargetype",7)
                                            .in("ibillid","3","4")
                                            .like("cid",product.getProductId().concat("%"))
                                            .ne("operatortype",2)
                                            .and(5);
                                    List<UserCharge> transfers = queryBuilder.query();
                                    // Only when exactly two are found are they rewritten. With any
                                    // other count the transfers stay as they were, and only the
                                    // interest records below are rebuilt.
                                    if(transfers.size() == 2){
                                        UserCharge saveingCharge;
                                        UserCharge payingCharge;
                                        UserCharge hardTransfer1 = transfers.get(0);
                                        UserCharge hardTransfer2 = transfers.get(1);
                                        // The charge whose fund id equals thisFund's becomes
                                        // saveingCharge and keeps its fund account. The other one
                                        // is moved to the product's target fund below.
                                        if(hardTransfer1.getFundAccount().getFundId().equals(product.getThisFund().getFundId())){
                                            saveingCharge = hardTransfer1;
                                            payingCharge = hardTransfer2;
                                        }else {
                                            saveingCharge = hardTransfer2;
                                            payingCharge = hardTransfer1;
                                        }
                                        // Both charges get a fresh productId_millis type id, so
                                        // they stay paired for getRelatedCharges after the edit.
                                        String relateId = product.getProductId() + "_" + System.currentTimeMillis();
                                        saveingCharge = fillInterestCharge(saveingCharge, product, relateId, version, now, 1);
                                        result += chargeDao.update(saveingCharge);
                                        payingCharge.setFundAccount(product.getTargetFund());
                                        payingCharge = fillInterestCharge(payingCharge, product, relateId, version, now, 1);
                                        result += chargeDao.update(payingCharge);
                                    }

                                    //重新生成计息业务
                                    result += resetInterestCharges(instance, product, version);
                                    //判断计息终点
                                    boolean accrue = shouldAccrue(product, null);
                                    if(accrue){
                                        //生成计息业务
                                        result += generateInterestCharges(instance, product, version);
                                    }
                                    return result;
                                }
                            });

                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Fills the fields a transfer charge takes from the product: amount is the product money, date
     * is its send date, and both update time and client add date are now. Detail time is now
     * formatted by DateUtils. It changes and returns the same object, so callers can pass the call
     * straight to create or update. operationType is 0 from createProduct and 1 from
     * updateProduct.
     */
    private UserCharge fillInterestCharge(UserCharge charge, FixedFinanceProduct product, String typeId, long version, Date now, int operationType){
        charge.setMoney(product.getMoney());
        charge.setDate(product.getSendDate());
        charge.setUpdateTime(now);
        charge.setClientAddDate(now);
        charge.setUserId(product.getUserId());
        charge.setVersion(version);
        charge.setOperationType(operationType);
        charge.setType(7);
        charge.setTypeId(typeId);
        charge.setDetailTime(DateUtils.getDateFormat().format(now));
        return charge;
    }

    /**
     * Marks a product, its remind and every live type-7 charge of the user whose cid begins with
     * the product id with operator type 2 and the new version. That covers transfers, settlement
     * charges and interest records. No row is physically removed. Emits the total number of rows
     * changed.
     */
    @Override
    public Single<Integer> deleteProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    long version = lastVersion + 1;
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> finDao = instance.getFixedFinanceProductDao();
                                    int result = 0;
                                    product.setUpdateTime(now);
                                    product.setVersion(version);
                                    product.setOperatorType(2);
                                    result += finDao.update(product);
                                    Remind remind = product.getRemind();
                                    if(remind != null){
                                        remind.setUpdateTime(now);
                                        remind.setOperationType(2);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(version);
                                        result += remindDao.update(remind);
                                    }
                                    // One bulk statement sets write date, version and operator
                                    // type. Charges already at 2 are excluded, so their version is
                                    // not raised again.
                                    UpdateBuilder<UserCharge,String> updateBuilder = chargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("cwritedate",now)
                                            .updateColumnValue("iversion",version)
                                            .updateColumnValue("operatortype",2);
                                    updateBuilder.where().eq("cuserid",product.getUserId())
                                            .eq("ichargetype",7)
                                            .like("cid",product.getProductId()+"%")
                                            .ne("operatortype",2)
                                            .and(4);
                                    result += updateBuilder.update();
                                    return result;
                                }
                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Marks every live interest record of the product as removed with the given version and
     * returns how many rows changed. It matches bill id 19 and a cid equal to the bare product id,
     * the type id createInterestCharge gives interest records. A SQLException is printed and gives
     * 0 instead of ending the caller's transaction, so the rebuild goes on.
     */
    private int resetInterestCharges(DBHelper instance, FixedFinanceProduct product, long version){
        int changed = 0;
        try {
            UpdateBuilder<UserCharge,String> updateBuilder = instance.getUserChargeDao().updateBuilder();
            updateBuilder.updateColumnValue("cwritedate",new Date())
                    .updateColumnValue("iversion",version)
                    .updateColumnValue("operatortype",2);
            updateBuilder.where().eq("cuserid",product.getUserId())
                    .eq("ichargetype",7)
                    .eq("cid",product.getProductId())
                    .eq("ibillid","19")
                    .ne("operatortype",2)
                    .and(5);
            changed =updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return changed;
    }

    /**
     * Saves a redemption/income pair, plus an optional fee, under one new productId_millis type
     * id, then rebuilds the interest records because the principal has changed. createOrUpdate
     * lets one method serve a new entry (operationType 0) and an edit (1). The given charges are
     * changed in place and must already carry their ids, money, funds and dates, which this method
     * does not set.
     */
    @Override
    public Single<Integer> saveCharges(Context context, final FixedFinanceProduct product,final UserCharge redemption,final UserCharge income,
                                   final UserCharge fee, final int operationType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    long version = lastVersion + 1;
                                    int result = 0;
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    // Every charge saved in this call shares this type id and
                                    // detail time, which keeps them together as one group for
                                    // getRelatedCharges and getChargesByFund.
                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();
                                    String refDetailTime = DateUtils.getDateFormat().format(now);
                                    redemption.setUserId(product.getUserId());
                                    // Here the redemption object gets bill id 16 and income gets
                                    // 15. saveChargesWithExtra assigns the two the other way
                                    // round.
                                    redemption.setBillId("16");
                                    redemption.setType(7);
                                    redemption.setTypeId(typeId);
                                    redemption.setUpdateTime(now);
                                    redemption.setDetailTime(refDetailTime);
                                    redemption.setVersion(version);
                                    redemption.setOperationType(operationType);
                                    result += chargeDao.createOrUpdate(redemption).getNumLinesChanged();
                                    income.setUserId(product.getUserId());
                                    income.setBillId("15");
                                    income.setType(7);
                                    income.setTypeId(typeId);
                                    income.setUpdateTime(now);
                                    income.setDetailTime(refDetailTime);
                                    income.setVersion(version);
                                    income.setOperationType(operationType);
                                    result += chargeDao.createOrUpdate(income).getNumLinesChanged();
                                    if(fee != null){
                                        fee.setUserId(product.getUserId());
                                        fee.setBillId("20");
                                        fee.setType(7);
                                        fee.setTypeId(typeId);
                                        fee.setUpdateTime(now);
                                        fee.setDetailTime(refDetailTime);
                                        fee.setVersion(version);
                                        // When editing, a fee whose amount is exactly 0 is marked
                                        // operator type 2, so the queries drop it instead of
                                        // showing a zero row. On create, the fee takes the given
                                        // operation type even if its amount is 0.
                                        if(operationType == 1){
                                            if(fee.getMoney()==0){//如果用户输入的费用为0 则标记该条流水为删除状态
                                                fee.setOperationType(2);
                                            }else {
                                                fee.setOperationType(1);
                                            }
                                        }else {
                                            fee.setOperationType(operationType);
                                        }
                                        result += chargeDao.createOrUpdate(fee).getNumLinesChanged();
                                    }
                                    //重新生成计息业务
                                    result += resetInterestCharges(instance, product, version);
                                    //判断计息终点
                                    boolean accrue = shouldAccrue(product, null);
                                    if(accrue){
                                        //生成计息业务
                                        result += generateInterestCharges(instance, product, version);
                                    }
                                    return result;
                                }
                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Same flow as saveCharges but with a FixedFinanceProductExtra in place of the fee. The charge
     * pair is saved under one new type id, the extra (if not null) is saved with the same version
     * and operation type, and the interest records are rebuilt.
     */
    @Override
    public Single<Integer> saveChargesWithExtra(Context context, final FixedFinanceProduct product, final FixedFinanceProductExtra extra, final UserCharge redemption,
                                   final UserCharge income, final int operationType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    long version = lastVersion + 1;
                                    int result = 0;
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    Dao<FixedFinanceProductExtra, String> ffpExtraDao = instance.getFfpExtraDao();
                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();
                                    String refDetailTime = DateUtils.getDateFormat().format(now);
                                    redemption.setUserId(product.getUserId());
                                    // In this method the redemption object gets bill id 15 and
                                    // income gets 16.
                                    redemption.setBillId("15");
                                    redemption.setType(7);
                                    redemption.setTypeId(typeId);
                                    redemption.setUpdateTime(now);
                                    redemption.setDetailTime(refDetailTime);
                                    redemption.setVersion(version);
                                    redemption.setOperationType(operationType);
                                    result += chargeDao.createOrUpdate(redemption).getNumLinesChanged();
                                    income.setUserId(product.getUserId());
                                    income.setBillId("16");
                                    income.setType(7);
                                    income.setTypeId(typeId);
                                    income.setUpdateTime(now);
                                    income.setDetailTime(refDetailTime);
                                    income.setVersion(version);
                                    income.setOperationType(operationType);
                                    result += chargeDao.createOrUpdate(income).getNumLinesChanged();
                                    // The extra row follows the charges' version and operation
                                    // type, so an edit with operationType 1 also marks the extra
                                    // as updated.
                                    if(extra != null){
                                        extra.setUpdateTime(now);
                                        extra.setVersion(version);
                                        extra.setOperatorType(operationType);
                                        result += ffpExtraDao.createOrUpdate(extra).getNumLinesChanged();
                                    }

                                    //重新生成计息业务
                                    result += resetInterestCharges(instance, product, version);
                                    //判断计息终点
                                    boolean accrue = shouldAccrue(product, null);
                                    if(accrue){
                                        //生成计息业务
                                        result += generateInterestCharges(instance, product, version);
                                    }
                                    return result;
                                }
                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Returns the other live charges of the same user that share the given charge's type id; the
     * charge itself is excluded by its charge id. For a transfer written by createProduct, that is
     * the other half of the pair. SQL errors go to onError.
     */
    @Override
    public Single<List<UserCharge>> getRelatedCharges(final Context context, final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", charge.getUserId())
                            .eq("ichargetype",7)
                            .eq("cid",charge.getTypeId())
                            .ne("ichargeid",charge.getChargeId())
                            .ne("operatortype",2)
                            //不查询已经删除的记录
                            .and(5);
                    List<UserCharge> result = queryBuilder.query();
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }
    /**
     * Returns the live charges in the same group as parent (same type id, excluding parent)
     * filtered by fund. Which filter applies depends on whether fundId is the product's
     * eTargetFund.
     */
    @Override
    public Single<List<UserCharge>> getChargesByFund(final Context context, final FixedFinanceProduct product,final UserCharge parent, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                    // When fundId is the eTargetFund, only the group's charges on that fund are
                    // returned.
                    if(product.getETargetFund().getFundId().equals(fundId)){
                        queryBuilder.where()
                                .eq("cuserid", parent.getUserId())
                                .eq("ichargetype",7)
                                .eq("ifunsid",fundId)
                                .eq("cid",parent.getTypeId())
                                .ne("ichargeid",parent.getChargeId())
                                .ne("operatortype",2)
                                //不查询已经删除的记录
                                .and(6);
                    }else {
                        // Otherwise the nested and/or form returns the group's charges on fundId
                        // plus any bill-20 charge that sits on eTargetFund.
                        Where<UserCharge,String> where= queryBuilder.where();
                        where.and(where.eq("cuserid", parent.getUserId()),
                                where.eq("ichargetype",7),
                                where.eq("cid",parent.getTypeId()),
                                where.ne("operatortype",2),
                                where.ne("ichargeid",parent.getChargeId()),
                                where.or(
                                        where.and(where.eq("ifunsid",product.getETargetFund().getFundId()),
                                                where.eq("ibillid","20")),
                                        where.eq("ifunsid",fundId)));
                    }
                    List<UserCharge> result = queryBuilder.query();
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Closes a product: it is kept live with isEnd 1, its remind is marked removed, and settlement
     * charges are written for the principal balance, the redeemed interest and the fee. One
     * adjusting charge is added when the redeemed interest differs from the interest already
     * recorded. Zero interest or fee writes none of those charges. Emits the total of changed
     * rows.
     */
    @Override
    public Single<Integer> endProduct(Context context, final FixedFinanceProduct product, final double balance, final double redeemInterest,final double fee) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    int result = 0;
                                    long version = lastVersion + 1;
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FixedFinanceProduct, String> finDao = instance.getFixedFinanceProductDao();
                                    product.setUpdateTime(now);
                                    product.setVersion(version);
                                    product.setIsEnd(1);
                                    product.setOperatorType(1);
                                    result += finDao.update(product);
                                    Remind remind = product.getRemind();
                                    if(remind!=null){
                                        remind.setUpdateTime(now);
                                        remind.setVersion(version);
                                        // The remind is marked removed (2) while the product stays
                                        // live with isEnd 1 and operator type 1.
                                        remind.setOperationType(2);
                                        result += remindDao.update(remind);
                                    }
                                    String openId = product.getUserId();
                                    Date endDate = product.getEndDate();
                                    // Settlement charges share relateId (productId_millis) as type
                                    // id and ids of the form <uuid>_<bill id>. Because the type id
                                    // starts with the product id, reactivateProduct's prefix match
                                    // finds them again.
                                    String relateId = product.getProductId() + "_" + System.currentTimeMillis();
                                    UUID uuid = UUID.randomUUID();
                                    String saveRelateId = uuid.toString() + "_";
                                    //结算本金流水
                                    UserCharge saving = new UserCharge(saveRelateId + "4");
                                    saving.setBillId("4");
                                    saving.setFundAccount(product.getThisFund());
                                    // Principal settlement: bill 4 on thisFund and bill 3 on
                                    // eTargetFund, both for balance and both dated on the
                                    // product's end date.
                                    result += chargeDao.create(fillSettlementCharge(saving, balance, endDate, openId, relateId, version, now));
                                    UserCharge buying = new UserCharge(saveRelateId + "3");
                                    buying.setBillId("3");
                                    buying.setFundAccount(product.getETargetFund());
                                    result += chargeDao.create(fillSettlementCharge(buying, balance, endDate, openId, relateId, version, now));
                                    //结算利息流水
                                    if(redeemInterest != 0){
                                        UserCharge interest = new UserCharge(saveRelateId + "18");
                                        interest.setBillId("18");
                                        interest.setFundAccount(product.getThisFund());
                                        result += chargeDao.create(fillSettlementCharge(interest, redeemInterest, endDate, openId, relateId, version, now));
                                        UserCharge buyingInterest = new UserCharge(saveRelateId + "17");
                                        buyingInterest.setBillId("17");
                                        buyingInterest.setFundAccount(product.getETargetFund());
                                        result += chargeDao.create(fillSettlementCharge(buyingInterest, redeemInterest, endDate, openId, relateId, version, now));
                                    }
                                    //手续费流水
                                    if(fee != 0){
                                        UserCharge feeCharge = new UserCharge(saveRelateId + "20");
                                        feeCharge.setBillId("20");
                                        feeCharge.setFundAccount(product.getETargetFund());
                                        result += chargeDao.create(fillSettlementCharge(feeCharge, fee, endDate, openId, relateId, version, now));
                                    }
                                    //计算已收应收利息的差额，生成补偿计息业务
                                    double payed = sumPaidInterest(chargeDao, product);
                                    if(redeemInterest != payed){
                                        UUID uuid2 = UUID.randomUUID();
                                        UserCharge adjust = new UserCharge(uuid2.toString());
                                        adjust.setBillId(redeemInterest > payed?"21":"22");
                                        adjust.setFundAccount(product.getThisFund());
                                        result += chargeDao.create(fillSettlementCharge(adjust, Math.abs(redeemInterest - payed), endDate, openId, product.getProductId(), version, now));
                                    }
                                    return result;
                                }
                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Works like fillInterestCharge, but the amount and date come from the arguments, the
     * operation type is always 0, and no client add date is set. It changes and returns the same
     * charge.
     */
    private UserCharge fillSettlementCharge(UserCharge charge, double balance, Date endDate, String openId,String relateId,
                                            long version, Date now){
        charge.setMoney(balance);
        charge.setDate(endDate);
        charge.setUserId(openId);
        charge.setType(7);
        charge.setTypeId(relateId);
        charge.setVersion(version);
        charge.setUpdateTime(now);
        charge.setOperationType(0);
        charge.setDetailTime(DateUtils.getDateFormat().format(now));
        return charge;
    }
    /**
     * Sums the live bill-19 records on thisFund whose cid equals the bare product id, then rounds
     * the total with AppUtils.roundDouble(2, …). If the query throws, the trace is printed and 0
     * is returned.
     */
    private double sumPaidInterest(Dao<UserCharge,String> chargeDao, FixedFinanceProduct product) {
        double interest = 0d;
        try {
            QueryBuilder<UserCharge,String> queryBuilder = chargeDao.queryBuilder();
            queryBuilder.where().eq("cuserid", product.getUserId())
                    .eq("ibillid", "19")
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .eq("ichargetype",7)
                    .eq("cid", product.getProductId())
                    .ne("operatortype", 2)
                    .and(6);
            Iterator<UserCharge> iterator = queryBuilder.query().iterator();
            while (iterator.hasNext()) {
                UserCharge charge = iterator.next();
                interest += charge.getMoney();
            }
            interest = AppUtils.roundDouble(2, interest);//保存两位小数
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return interest;
    }

    /**
     * Lists a user's live products. Status 2 returns all of them; any other value filters on isend
     * equal to it (this class writes 0 and 1). There is no catch here: Single.create turns a
     * thrown SQLException into onError.
     */
    @Override
    public Single<List<FixedFinanceProduct>> queryProductsByStatus(Context context, final String openId, final int status) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<List<FixedFinanceProduct>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<FixedFinanceProduct, String> queryBuilder = helper.getFixedFinanceProductDao().queryBuilder();
                // For the full list, isend ascending puts products with isEnd 0 before ended ones.
                // Within each, newer start dates and then larger amounts come first.
                if (status == 2) {//查询全部
                    queryBuilder.where().eq("cuserid", openId).ne("operatortype", 2).and(2);
                    queryBuilder.orderBy("isend", true).
                            orderBy("cstartdate", false).
                            orderBy("imoney", false);
                } else {
                    // Three clauses are chained here, hence and(3).
                    queryBuilder.where().eq("cuserid", openId).eq("isend", status).ne("operatortype",2).and(3);
                    queryBuilder.orderBy("cstartdate", false).
                            orderBy("imoney", false);
                }
                emitter.onSuccess(queryBuilder.query());
            }
        });
    }

    /**
     * Returns the principal-change charges (bill ids 15, 16, 20) on thisFund whose bill date is at
     * or before the start of today, oldest first. A thrown SQLException reaches onError through
     * Single.create.
     */
    @Override
    public Single<List<UserCharge>> getInterestCharges(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                Calendar now = Calendar.getInstance();
                // With the time cleared, the le bound is today's midnight, so charges dated later
                // today are left out.
                DateUtils.resetTime(now);//清理时分秒毫秒
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .in("ibillid","15","16","20")
                        .eq("ichargetype",7)
                        .le("cbilldate",now.getTime())
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(7);
                queryBuilder.orderBy("cbilldate",true);
                emitter.onSuccess(queryBuilder.query());
            }
        });
    }
    /**
     * Sums the live interest records (bill 19, bare product id as cid) on thisFund with no date
     * limit. Unlike sumPaidInterest, the result is not rounded.
     */
    @Override
    public Single<Double> getTotalInterest(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                Calendar now = Calendar.getInstance();
                DateUtils.resetTime(now);//清理时分秒毫秒
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .eq("ibillid", "19")//计息流水
                        .eq("ichargetype",7)
                        .eq("cid",product.getProductId())
                        .ne("operatortype",2)
                        .and(6);
                Iterator<UserCharge> iterator = queryBuilder.query().iterator();
                double totalInterest = 0d;
                while (iterator.hasNext()){
                    UserCharge charge = iterator.next();
                    totalInterest+=charge.getMoney();
                }
                emitter.onSuccess(totalInterest);
            }
        });
    }

    /**
     * Emits three amounts for a product: current value, interest (accrued interest while running,
     * redeemed interest once ended) and total fees (bill 20). Current value is the principal plus
     * the net of principal changes plus that interest figure.
     */
    @Override
    public Single<double[]> getProductAmounts(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                Calendar now = Calendar.getInstance();
                DateUtils.resetTime(now);//清理时分秒毫秒
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .in("ibillid","15","16","20")
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                double balance = 0d;
                double redeemFee = 0d;
                List<UserCharge> chargeList = queryBuilder.query();
                // Bill 15 adds to the balance; 16 and 20 subtract, and 20 also counts as a fee.
                // Example: 15 of 2000, 16 of 500 and 20 of 10 give balance 1490 and redeemFee 10.
                for(UserCharge charge:chargeList){
                    if(charge.getBillId().equals("15")){
                        balance+=charge.getMoney();
                    }else {
                        balance-=charge.getMoney();
                        if(charge.getBillId().equals("20")){
                            redeemFee = redeemFee + charge.getMoney();
                        }
                    }
                }

                // A running product (isEnd 0) adds its accrued interest records; an ended one adds
                // the redeemed interest written by endProduct.
                if(product.getIsEnd() == 0){//未结束的产品
                    double totalInterest = 0d;
                    // where() is called again on the same builder to query the bill-19 interest
                    // records.
                    queryBuilder.where().eq("cuserid",product.getUserId())
                            .eq("ifunsid",product.getThisFund().getFundId())
                            .eq("ibillid", "19")//计息流水
                            .eq("ichargetype",7)
                                    .eq("cid",product.getProductId())
                                    .ne("operatortype",2)
                                    //不查询已经删除的记录
                            .and(6);
                    Iterator<UserCharge> iterator = queryBuilder.query().iterator();
                    while (iterator.hasNext()){
                        UserCharge charge = iterator.next();
                        totalInterest+=charge.getMoney();
                    }
                    // Continuing the example, principal 10000 and interest 80 give {11570, 80,
                    // 10}.
                    emitter.onSuccess(new double[]{balance+product.getMoney()+totalInterest,totalInterest,redeemFee});
                }else {//已结束的产品
                    double redeemAmount;
                    queryBuilder.where().eq("cuserid",product.getUserId())
                            .eq("ifunsid",product.getETargetFund().getFundId())
                            .eq("ibillid", "17")
                            .eq("ichargetype",7)
                            .like("cid",product.getProductId().concat("%"))
                            .ne("operatortype",2)
                            //不查询已经删除的记录
                            .and(6);
                    // Only the first bill-17 charge on eTargetFund is read. endProduct writes one
                    // per settlement, with the redeemed interest. If none is found the amount is
                    // 0.
                    UserCharge redeemCharge = queryBuilder.queryForFirst();
                    if(redeemCharge != null){
                        redeemAmount = redeemCharge.getMoney();
                    }else {
                        redeemAmount = 0;
                    }
                    emitter.onSuccess(new double[]{balance+product.getMoney()+redeemAmount,redeemAmount,redeemFee});
                }
            }
        });
    }

    /**
     * Returns one page of the product's live type-7 charges on thisFund, newest bill date first
     * with write date breaking ties, paired with the total count of matches.
     */
    @Override
    public Single<Pair<Integer, List<UserCharge>>> getChargePage(Context context, final FixedFinanceProduct product, final int offset, final int pageSize) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, List<UserCharge>>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, List<UserCharge>>> emitter) throws Exception {
                long startTime = System.currentTimeMillis();
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(5);
                // countOf runs before offset and limit are set, so the count covers every match,
                // not just this page. The paging UI can use it to know when to stop.
                int count = (int) queryBuilder.countOf();
                queryBuilder.offset((long)offset).limit((long) pageSize);
                // Bill date alone can tie within one day, so write date keeps the page order
                // stable across calls with growing offsets.
                queryBuilder.orderBy("cbilldate",false).orderBy("cwritedate",false);
                List<UserCharge> chargeList = queryBuilder.query();
                emitter.onSuccess(Pair.create(count,chargeList));
                long endTime = System.currentTimeMillis();
                System.out.println("Time---->"+(endTime-startTime));
            }
        });
    }

    /**
     * Emits the number of the product's live charges on thisFund and the sum of imoney over the
     * bill-20 ones among them.
     */
    @Override
    public Single<Pair<Integer, Double>> getChargeCountAndSum(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, Double>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, Double>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                Calendar now = Calendar.getInstance();
                DateUtils.resetTime(now);//清理时分秒毫秒
                Where<UserCharge,String> where = queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(5);
                // The count is taken before the bill-20 clause is added, so it covers every bill
                // id while the sum covers only bill 20.
                int count = (int) queryBuilder.countOf();
                where.and().eq("ibillid","20");
                // selectRaw replaces the row columns with the aggregate, so queryRawFirst returns
                // a single string column.
                queryBuilder.selectRaw("sum(imoney)");
                String[] results = queryBuilder.queryRawFirst();
                double total=0;
                // With no matching rows the SQL sum is null, which is guarded here and gives 0.
                if(results.length != 0 && results[0] != null){
                    total = Double.valueOf(results[0]);
                }
                emitter.onSuccess(Pair.create(count, total));
            }
        });
    }

    /**
     * Synchronous: returns the newest live interest record (bill 19) of the product on thisFund,
     * with write date breaking ties, or null when there is none or the query fails. recalcInterest
     * uses it to decide whether daily interest is behind.
     */
    public UserCharge getLatestInterestCharge(Context context, FixedFinanceProduct product){
        UserCharge latest = null;
        try {
            DBHelper helper = DBHelper.getInstance(context);
            QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
            queryBuilder.where().eq("cuserid",product.getUserId())
                    .eq("ifunsid",product.getThisFund().getFundId())
                    .eq("ibillid","19")
                    .eq("ichargetype",7)
                    .eq("cid",product.getProductId())
                    .ne("operatortype",2)
                    //不查询已经删除的记录
                    .and(6);
            queryBuilder.orderBy("cbilldate",false).orderBy("cwritedate",false);
            queryBuilder.limit(1L);
            List<UserCharge> chargeList = queryBuilder.query();
            if(chargeList.size()>0){
                latest = chargeList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return latest;
    }
    /**
     * Emits {net, principal, fee}. net is the first bill-17 charge on eTargetFund, or 0. principal
     * is the product money plus bill-15 charges minus bill-16 and bill-20 charges on thisFund. fee
     * sums the bill-20 charges.
     */
    @Override
    public Single<List<Double>> getAmountBreakdown(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Double>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<List<Double>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> queryBuilder = chargeDao.queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getETargetFund().getFundId())
                        .eq("ibillid","17")
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                UserCharge redeemNetCharge = queryBuilder.queryForFirst();
                queryBuilder = chargeDao.queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .in("ibillid","20", "15", "16")
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                List<UserCharge> chargeList = queryBuilder.query();
                // Example: product money 10000, no bill-17 row, 15 of 2000 and 20 of 10 give {0,
                // 11990, 10}.
                double net = redeemNetCharge == null ? 0 : redeemNetCharge.getMoney();
                double redeemFee = 0d;
                double redeemPrincipal = product.getMoney();
                for (UserCharge charge:chargeList){
                    if(charge.getBillId().equals("15")){
                        redeemPrincipal += charge.getMoney();
                    }else {
                        redeemPrincipal -= charge.getMoney();
                        if(charge.getBillId().equals("20")){
                            redeemFee+=charge.getMoney();
                        }
                    }
                }

                List<Double> amountList = new ArrayList<>(3);
                amountList.add(net);
                amountList.add(redeemPrincipal);
                amountList.add(redeemFee);
                emitter.onSuccess(amountList);
            }
        });
    }

    /**
     * Sums bill 20 and bill 16 charges on thisFund whose cid equals the bare product id exactly.
     * Unlike the other sums, this one does not use a prefix match.
     */
    @Override
    public Single<Double> getPaidTotal(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Double> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .in("ibillid", "20","16")
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .eq("ichargetype",7)
                        .eq("cid",product.getProductId())
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                double total = 0d;
                List<UserCharge> chargeList = queryBuilder.query();
                for (UserCharge charge:chargeList){
                    total += charge.getMoney();
                }
                emitter.onSuccess(total);
            }
        });
    }

    /**
     * Adds interest records the product is missing, without clearing existing ones first, and
     * emits how many were written. It holds the write lock but runs no transaction, so records
     * written before a failure stay.
     */
    @Override
    public Single<Integer> recalcInterest(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            long version = lastVersion + 1;
                            //判断计息终点
                            UserCharge latestInterest = getLatestInterestCharge(appContext, product);
                            int result = 0;
                            boolean accrue = shouldAccrue(product, latestInterest);
                            if(accrue){
                                //生成计息业务
                                result += generateInterestCharges(instance, product, version);
                            }
                            return result;
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits the live product whose cremindid equals remindId, or an empty Optional when there is
     * none.
     */
    @Override
    public Single<Optional<FixedFinanceProduct>> getProductByRemindId(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FixedFinanceProduct>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Optional<FixedFinanceProduct>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<FixedFinanceProduct, String> queryBuilder = helper.getFixedFinanceProductDao().queryBuilder();
                queryBuilder.where().eq("cremindid",remindId)
                        .ne("operatortype", 2)//不查询已经删除的条目
                        .and(2);
                emitter.onSuccess(Optional.ofNullable(queryBuilder.queryForFirst()));
            }
        });
    }

    /**
     * Synchronous: returns every Raw product row of the user whose version is above the given one.
     * Rows with operator type 2 are included, and a SQLException is passed to the caller.
     */
    @Override
    public List<FixedFinanceProduct.Raw> queryRawProducts(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        return helper.getRawDao(FixedFinanceProduct.Raw.class).queryBuilder()
                .forceIgnoreForeignAutoRefresh()
                .where()
                .eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Merges Raw product rows into the local table under the write lock. Local rows newer than
     * localVersion are first raised to serverVersion + 1. Then each incoming row is inserted if
     * its product id is absent, or written over the local row when the incoming update time is
     * later. It returns true when it finishes; a SQLException is rethrown wrapped.
     */
    @Override
    public boolean mergeRawProducts(Context context, Iterator<FixedFinanceProduct.Raw> rawList, String userId, long localVersion, long serverVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try{
            JZDao<FixedFinanceProduct.Raw, String> detailDao = helper.getRawDao(FixedFinanceProduct.Raw.class);
            //更新db记录的版本号,将版本号统一
            UpdateBuilder<FixedFinanceProduct.Raw,String> versionUpdate = detailDao.updateBuilder();
            // Example: with localVersion 5 and serverVersion 9, local rows at version 6 or higher
            // become version 10.
            versionUpdate.updateColumnValue("iversion",serverVersion + 1);
            versionUpdate.where().eq("cuserid", userId).and().gt("iversion", localVersion);
            versionUpdate.update();

            //逐条与本地记录对比，根据修改时间确定是否覆盖本地数据
            JZFastQuery<FixedFinanceProduct.Raw, String> verQuery = detailDao.fastQuery()
                    .selectColumns("cproductid")
                    .selectColumns("cwritedate")
                    .where()
                    .eq("cproductid", JZWhere.ARG)
                    .build();
            // The prepared fast query is built once and rebound per row, reading only the id and
            // write date to compare update times.
            while(rawList.hasNext()){
                FixedFinanceProduct.Raw detail = rawList.next();
                FixedFinanceProduct.Raw existDetail = verQuery.bindArgs(detail.productId).queryForFirst();
                if(existDetail == null){
                    detailDao.create(detail);
                }else {
                    // Equal update times keep the local row; only a strictly later incoming time
                    // overwrites it.
                    if(existDetail.updateTime.compareTo(detail.updateTime)<0){
                        detailDao.update(detail);
                    }
                }

            }
        }catch (SQLException e){
            throw new RuntimeException(e);
        }finally {
            helper.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * Physically deletes every product row of the user, whatever its operator type, and returns
     * the number deleted. Charges and reminds are left as they are.
     */
    @Override
    public int deleteProductsByUser(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<FixedFinanceProduct,String> deleteBuilder = helper.getFixedFinanceProductDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid",userId);
        return deleteBuilder.delete();
    }

    /**
     * Emits the first bill-17 amount on eTargetFund (0 if none) minus the sum of bill-20 charges
     * on thisFund. For example, 180 redeemed and fees of 10 and 5 give 165.
     */
    @Override
    public Single<Double> getRemainingBalance(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Double> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> queryBuilder = chargeDao.queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getETargetFund().getFundId())
                        .eq("ibillid","17")
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                UserCharge redeemNetCharge = queryBuilder.queryForFirst();
                queryBuilder = chargeDao.queryBuilder();
                queryBuilder.where().eq("cuserid",product.getUserId())
                        .eq("ifunsid",product.getThisFund().getFundId())
                        .eq("ibillid","20")
                        .eq("ichargetype",7)
                        .like("cid",product.getProductId().concat("%"))
                        .ne("operatortype",2)
                        //不查询已经删除的记录
                        .and(6);
                List<UserCharge> deductionList = queryBuilder.query();
                double net = redeemNetCharge == null ? 0 : redeemNetCharge.getMoney();
                double deduction = 0d;
                for (UserCharge charge:deductionList){
                    deduction+=charge.getMoney();
                }
                emitter.onSuccess(net - deduction);
            }
        });
    }

    /**
     * Decides whether interest records should be written now. For interest type 0, with no record
     * yet, that is once the last accrual day has passed; for interest type 1, once the start date
     * has passed or, given lastCharge, once now is after its date. Type 0 with an existing record,
     * and any other interest type, return false.
     */
    private static boolean shouldAccrue(FixedFinanceProduct product, UserCharge lastCharge) {
        final Calendar now = DateUtils.newCalendar();//获取当前时间
        final Calendar startDate = DateUtils.newCalendar();
        startDate.setTime(product.getStartDate());
        final Calendar endDate = DateUtils.newCalendar();
        endDate.setTime(startDate.getTime());
        final int time = product.getTime();
        // Time type 0 adds days, 1 months, anything else years. One day is then taken off so
        // endDate is the last day of accrual: a 3-month term starting on the 10th ends on the 9th,
        // three months later. With time 0, endDate stays at the start date.
        if (time != 0) {//确定持续时长
            int timeType = product.getTimeType();
            if (timeType == 0) {
                endDate.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                endDate.add(Calendar.MONTH, time);
            } else {
                endDate.add(Calendar.YEAR, time);
            }
            endDate.add(Calendar.DAY_OF_YEAR, -1);//各个单位都减去一天,endday 为计算利息的最后一天
        }
        final int interestType = product.getInterestType();
        boolean accrue = false;
        // No previous record: type 0 waits until after the last accrual day, while type 1 starts
        // the day after the start date.
        if (lastCharge == null) {//如果还没有生成计息业务
            switch (interestType) {
                case 0: //到期付息，当前时间超过计息最后一天才生成计息业务
                    accrue = now.after(endDate);
                    break;
                case 1: //定期付息，当前时间超过开始日期即生成计息业务
                    accrue = now.after(startDate);
                    break;
            }
        } else {
            // With a previous record, type 1 is behind whenever now is later than that record's
            // date.
            switch (interestType) {
                case 0: //如果是到期付息，无需生成计息业务
                    accrue = false;
                    break;
                case 1: //如果是定期付息，检查是否生成了上次计息以后的计息业务
                    Date lastDate = lastCharge.getDate();
                    accrue = now.getTime().after(lastDate);
                    break;
            }
        }
        return accrue;
    }

    /***
     * 生成或补充定期产品计息业务
     * @param instance 数据库访问对象
     * @param product 定期产品
     * @param version 版本号
     * @return 生成的计息记录的数量
     */
    private int generateInterestCharges(DBHelper instance, FixedFinanceProduct product, long version){
        // Writes interest records for the product and returns how many rows changed. Maturity
        // payment (interest type 0) gives one record on the last accrual day; daily payment (type
        // 1) gives one per day. When principal changes exist, both follow the running balance. A
        // SQLException is printed and the result becomes 0.
        int result = 0;
        try {
            int time = product.getTime();
            int timeType = product.getTimeType();
            int interestType = product.getInterestType();
            Calendar startDate = DateUtils.newCalendar();//定义计算的开始时间
            startDate.setTime(product.getStartDate());
            // endDate starts as the moment of this call, so only principal changes before now
            // count and daily accrual stops before now.
            Calendar endDate = DateUtils.newCalendar();//当前时间
            // endDay also starts at now, so with time 0 the last accrual day is today. With a term
            // it becomes start + term − 1 day, the same rule as shouldAccrue.
            Calendar endDay = DateUtils.newCalendar();//计息的最后一天
            if (time != 0) {//有期限时确定计息的最后一天
                endDay.setTime(startDate.getTime());
                if (timeType == 0) {
                    endDay.add(Calendar.DAY_OF_YEAR, time);//定义计算终点
                } else if (timeType == 1) {
                    endDay.add(Calendar.MONTH, time);
                } else {
                    endDay.add(Calendar.YEAR, time);
                }
                endDay.add(Calendar.DAY_OF_YEAR, -1);
            }
            QueryBuilder<UserCharge, String> queryBuilder = instance.getUserChargeDao().queryBuilder();
            // The principal changes are bill ids 15, 16 and 20, read oldest first so balances can
            // be carried forward day by day.
            queryBuilder.where().eq("cuserid",product.getUserId())
                    .eq("ifunsid",product.getThisFund().getFundId())
                    .in("ibillid","15","16","20")
                    .eq("ichargetype",7)
                    .lt("cbilldate",endDate.getTime())
                    .like("cid",product.getProductId().concat("%"))
                    .ne("operatortype",2)
                    //不查询已经删除的记录
                    .and(7);
            queryBuilder.orderBy("cbilldate",true).orderBy("cwritedate",true);//升序排列
            List<UserCharge> chargeList = queryBuilder.query();
            if(chargeList.size() == 0){//没有本金变动流水
                // With no principal changes, maturity interest is one record for the whole term.
                // Example: 10000 at yearly rate 0.036 (rate type 2) for 6 months (time type 1)
                // gives 10000 × 0.036 × 6 / 12 = 180, dated on the last accrual day.
                if(interestType == 0){//到期付息
                    double money = product.getMoney();
                    double interest = calcInterest(money, product, 0);
                    result = createInterestCharge(instance,product, endDay.getTime(), interest, version);
                } else if(interestType == 1){//定时付息的情形
                    // With no principal changes, daily interest is written for each day from the
                    // start date while the day is before now and not after the last accrual day.
                    // Days that already hold a live record are skipped by createInterestCharge and
                    // add 0.
                    while (startDate.before(endDate)&& !startDate.after(endDay)){
                        double money = product.getMoney();
                        double interest = calcInterest(money, product, 1);
                        result += createInterestCharge(instance,product,startDate.getTime(),interest,version);
                        startDate.add(Calendar.DAY_OF_YEAR,1);
                    }
                }
            }else {//存在本金变动流水
                if(interestType == 0){//到期付息

                    // The changes are grouped by date in ascending order, and computeAccruedAmount
                    // splits the whole-term interest over the balance in force on each stretch of
                    // days.
                    Map<Date,List<UserCharge>> dateChargeMap = groupChargesByDate(chargeList);
                    double interest = computeAccruedAmount(product.getMoney(),dateChargeMap,startDate.getTime(), product);
                    result = createInterestCharge(instance,product, endDay.getTime(), interest, version);
                }else if(interestType == 1){//定时付息
                    // currentAmount is the balance the daily interest is based on. extraAmountMap
                    // holds amounts that should only join that balance on a later date, in
                    // insertion order.
                    double currentAmount = product.getMoney();
                    Context context = JZApp.getAppContext();
                    String openId = JZApp.getCurrentUserId();
                    Map<Date, Double> extraAmountMap = new LinkedHashMap<>();
                    // Adding back a day makes the last accrual day itself part of the loop. If
                    // that point is not after now, it replaces now as the loop's bound.
                    endDay.add(Calendar.DAY_OF_YEAR,1);//结束的那天需要补计息
                    if(!endDay.after(endDate)){
                        endDate = endDay;
                    }
                    // The walk starts at the send date so that changes dated before the start date
                    // are still applied. Interest is written only from the start date on, as the
                    // check below enforces.
                    startDate.setTime(product.getSendDate());//得到实际的存钱日期
                    while (startDate.before(endDate)){
                        // filterChargesByDate matches Date values exactly, so only changes whose
                        // stored date equals the loop day's time are picked up.
                        List<UserCharge> redemptionChargeList = filterChargesByDate(chargeList,startDate.getTime(), "15");
                        List<UserCharge> redeemNetChargeList = filterChargesByDate(chargeList,startDate.getTime(),"16");
                        for(UserCharge charge:redemptionChargeList){
                            // The first 36 characters of the charge id (the length of a UUID
                            // string) are the key for looking up a start date in the extra
                            // service.
                            String chargeId = charge.getChargeId().substring(0,36);
                            Date refundDate = DataManager.getInstance().getFfpExtraService().getFfpExtraStartDate(context,openId,chargeId);
                            // When a start date is found, the amount is held in extraAmountMap
                            // under that date instead of being added to the balance now. Amounts
                            // on the same date add up.
                            if(refundDate != null){
                                Double held = extraAmountMap.get(refundDate);
                                extraAmountMap.put(refundDate,(held == null ? 0d : held) + charge.getMoney());
                            }else {//没有对应日期，计入当前金额
                                currentAmount += charge.getMoney();
                            }
                        }

                        // A bill-16 amount is first taken from held amounts, newest inserted
                        // first, and only the rest comes off currentAmount. Example: held A 300
                        // then B 200 with 350 to reduce. B is removed, leaving 150 to reduce; A
                        // drops to 150 and the remainder goes negative, so currentAmount is
                        // untouched.
                        for(UserCharge charge:redeemNetChargeList){
                            if(extraAmountMap.size()>0){
                                double toReduce = charge.getMoney();
                                ArrayList<Date> refundDatesOrdered = new ArrayList<>(extraAmountMap.keySet());
                                for(int i = refundDatesOrdered.size() - 1;i>=0;i--){
                                    Date date = refundDatesOrdered.get(i);
                                    double heldAmount = extraAmountMap.get(date);
                                    if(toReduce>0){
                                        if(heldAmount<=toReduce){
                                            extraAmountMap.remove(date);
                                        }else {
                                            extraAmountMap.put(date, heldAmount - toReduce);
                                        }

                                        toReduce-=heldAmount;
                                    }

                                }
                                if(toReduce>0){
                                    currentAmount -= toReduce;
                                }
                            }else {
                                currentAmount-=charge.getMoney();
                            }

                        }

                        // Days before the product's start date only move the balance; from the
                        // start date on, a record is written each day.
                        if(!startDate.getTime().before(product.getStartDate())){
                            Date currentDate = startDate.getTime();
                            // A held amount whose date is exactly today joins the balance and
                            // leaves the map, so it is counted once.
                            double extraOnDate = extraAmountMap.get(currentDate) == null ? 0d : extraAmountMap.get(currentDate);
                            currentAmount+= extraOnDate;
                            if(extraOnDate != 0){
                                extraAmountMap.remove(currentDate);
                            }
                            // With interestType 1, calcInterest gives one day's interest on the
                            // current balance, rounded to two decimals.
                            double interestAmount = calcInterest(currentAmount, product, interestType);
                            result += createInterestCharge(instance,product,currentDate,interestAmount,version);
                        }

                        startDate.add(Calendar.DAY_OF_YEAR,1);
                    }

                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
    /**
     * Returns the charges in list order whose date equals the given Date exactly and whose bill id
     * equals billId. An empty list means none matched that day.
     */
    private List<UserCharge> filterChargesByDate(List<UserCharge> chargeList, Date date, String billId){
        List<UserCharge> filterList = new ArrayList<>();
        for(UserCharge charge:chargeList){
            if(charge.getDate().equals(date) && charge.getBillId().equals(billId)){
                filterList.add(charge);
            }
        }
        return filterList;
    }

    /***
     * 按流水变动分段计算到期付息产品的利息
     * @param balance 计息基数
     * @param dateChargeMap 按日期分组的流水
     * @param start 计息开始日期
     * @param product 定期产品
     * @return 利息金额
     */
    private double computeAccruedAmount(double balance, Map<Date,List<UserCharge>> dateChargeMap, Date start, FixedFinanceProduct product){
        // Splits the whole-term maturity interest across stretches of days, each using the balance
        // in force then. Example, taking daysBetween from day 1 to day 4 as 3 over a 10-day term:
        // 1000 with full-term interest 50, plus a bill-15 of 500 on day 4, gives 3 × 50 / 10 = 15,
        // then 7 × 75 / 10 = 52.5, totalling 67.5.
        double result = 0d;
        Calendar startDay = DateUtils.newCalendar();
        startDay.setTime(start);
        Calendar endDay = DateUtils.newCalendar();
        DateUtils.resetTime(endDay);
        endDay.setTime(startDay.getTime());
        final int time = product.getTime();
        if (time != 0) {//确定持续时长
            int timeType = product.getTimeType();
            if (timeType == 0) {
                endDay.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                endDay.add(Calendar.MONTH, time);
            } else {
                endDay.add(Calendar.YEAR, time);
            }
            endDay.add(Calendar.DAY_OF_YEAR, -1);//各个单位都减去一天,endday 为计算利息的最后一天
        }
        // totalDays counts both ends of the term and is the divisor for every stretch's share.
        int totalDays = DateUtils.daysBetween(startDay.getTime(), endDay.getTime()) + 1;//计息总天数
        for(Map.Entry<Date,List<UserCharge>> entry:dateChargeMap.entrySet()){
            Date key = entry.getKey();
            List<UserCharge> chargeList = entry.getValue();//获取某天的流水
            // This runs at most once per entry because startDay jumps to the entry's date. An
            // entry dated on or before startDay skips it but still changes the balance below.
            while (startDay.getTime().before(key)){//按天数分摊这一段的利息
                int days = Math.min(DateUtils.daysBetween(startDay.getTime(),key),
                        DateUtils.daysBetween(startDay.getTime(),endDay.getTime()) + 1);
                if(days > 0){
                    result+= days * calcInterest(balance,product, 0) / totalDays;
                }
                startDay.setTime(key);
            }
            // Bill 15 raises the balance and every other bill id lowers it, so later stretches are
            // priced on the new balance.
            for(UserCharge charge:chargeList){
                if(charge.getBillId().equals("15")){
                    balance+=charge.getMoney();
                }else {
                    balance-=charge.getMoney();
                }
            }
        }
        // The last stretch runs from the last change date through the final accrual day, both ends
        // included.
        int finalDays = DateUtils.daysBetween(startDay.getTime(),endDay.getTime()) + 1;
        if(finalDays > 0){//最后一笔利息
            result+= finalDays * calcInterest(balance, product, 0) / totalDays;
        }
        return result;
    }

    /**
     * Groups charges by their exact Date into a LinkedHashMap, which keeps first-seen order. Given
     * the ascending query in generateInterestCharges, that means ascending dates. An empty list
     * gives an empty map.
     */
    private Map<Date,List<UserCharge>> groupChargesByDate(List<UserCharge> chargeList){
        Map<Date, List<UserCharge>> dateChargeMap = new LinkedHashMap<>();//日期对应的流水
        Context context = JZApp.getAppContext();
        String openId = JZApp.getCurrentUserId();
        int i = 0;
        while (i <= chargeList.size() - 1){//按日期分组
            UserCharge charge = chargeList.get(i);
            Date date = charge.getDate();
            List<UserCharge> chargesOnDate;
            if(dateChargeMap.get(date) == null){//尚未存放指定日期的账单
                chargesOnDate = new ArrayList<>();
                dateChargeMap.put(date,chargesOnDate);
            }else {
                chargesOnDate = dateChargeMap.get(date);
            }
            if(chargesOnDate != null){
                chargesOnDate.add(charge);
            }
            i++;
        }
        return dateChargeMap;
    }

    /**
     * 将流水日期和关联日期相对应
     * @param chargeList 流水记录
     * @return 流水日期和关联日期的对应关系
     */
    private Map<Date,Date> mapChargeDates(List<UserCharge> chargeList){
        // Maps each charge's bill date to the start date the extra service returns for the first
        // 36 characters of its id, skipping charges with no such date. A later charge on the same
        // bill date replaces the earlier mapping.
        Map<Date,Date> dateDateMap = new LinkedHashMap<>();
        Context context = JZApp.getAppContext();
        String openId = JZApp.getCurrentUserId();
        int i = 0;
        while (i <= chargeList.size() - 1){
            UserCharge charge = chargeList.get(i);
            Date billDate = charge.getDate();
            String refChargeId = charge.getChargeId().substring(0,36);
            Date refDate = DataManager.getInstance().getFfpExtraService().getFfpExtraStartDate(context,openId,refChargeId);
            if(refDate != null){
                dateDateMap.put(billDate, refDate);
            }
            i++;
        }
        return dateDateMap;
    }

    /***
     * 筛选出指定日期开始一个月范围内的流水记录
     * @param dateChargeMap 按日期分组的流水
     * @param doneDate 开始日期
     * @return 筛选后的map
     */
    private Map<Date,List<UserCharge>> filterChargesInMonth(Map<Date,List<UserCharge>> dateChargeMap, Date doneDate){
        // Keeps entries whose date is from doneDate up to one month later minus a day. Example:
        // doneDate on the 10th keeps the 10th through the 9th of the next month, both ends
        // included, in the original order.
        Calendar doneMonthStart = Calendar.getInstance();
        DateUtils.resetTime(doneMonthStart);
        doneMonthStart.setTime(doneDate);
        doneMonthStart.add(Calendar.MONTH,1);//下一个月的当天
        doneMonthStart.add(Calendar.DAY_OF_YEAR,-1);//下一个月的前一天
        Map<Date,List<UserCharge>> filteredMap = new LinkedHashMap<>();
        for(Map.Entry<Date,List<UserCharge>> entry:dateChargeMap.entrySet()){
            Date date = entry.getKey();
            if(!date.before(doneDate) && !date.after(doneMonthStart.getTime())){//保留指定日期范围内的流水
                filteredMap.put(date,entry.getValue());
            }
        }
        return filteredMap;
    }

    /**
     * 计算利息金额
     * @param money 本金
     * @param product 产品
     * @param type 0 为整个期限的利息，1 为一天的利息
     * @return 利息金额
     */
    private double calcInterest(double money, FixedFinanceProduct product, int type){
        // Prices interest by rate type (0 daily, 1 monthly, 2 yearly, going by the divisors used)
        // and term unit (0 days, 1 months, 2 years). It treats a month as 30 days, a year as 365
        // days or 12 months, and type 0 as the whole term and 1 as one day. Example: monthly rate
        // 0.006, 10000, one day gives 10000 × 0.006 / 30 = 2.
        double interest = 0d;
        double rate = product.getRate();//得到利率
        int rateType = product.getRateType();//得到利率类型
        int time = product.getTime();//得到产品持续时长
        int timeType = product.getTimeType();//得到产品时长单位
        // An unknown rate type, time type or type matches no case, and the result stays 0.
        switch (rateType){
            case 0 ://利率类型为日利率的情形
                switch (timeType){
                    case 0 ://计算天数固定
                        switch (type){
                            case 0 ://计算n天的利息
                                interest = money * rate * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate;
                                break;
                        }
                        break;
                    case 1: //计算天数不固定
                        switch (type){
                            case 0 ://计算n个月的利息
                                interest = money * rate * 30.0 * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate;
                                break;
                        }
                        break;
                    case 2: //计算天数不固定
                        switch (type){
                            case 0 ://计算n年的利息
                                interest = money * rate * 365.0 * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate;
                                break;
                        }
                        break;
                }
                break;
            case 1 ://利率类型为月利率的情形
                switch (timeType){
                    case 0 ://计算天数固定
                        switch (type){
                            case 0 ://计算n天的利息
                                interest = money * rate / 30.0 * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 30.0;
                                break;
                        }

                        break;
                    case 1: //计算天数不固定
                        switch (type){
                            case 0 ://计算n个月的利息
                                interest = money * rate * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 30.0;
                                break;
                        }
                        break;
                    case 2: //计算天数不固定
                        switch (type){
                            case 0 ://计算n年的利息
                                interest = money * rate * 12.0 * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 30.0;
                                break;
                        }
                        break;
                }
                break;
            case 2 ://利率类型为年利率的情形
                switch (timeType){
                    case 0 ://计算天数固定
                        switch (type){
                            case 0 ://计算n天的利息
                                interest = money * rate * time / 365.0;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 365.0;
                                break;
                        }
                        break;
                    case 1: //计算天数不固定
                        switch (type){
                            case 0 ://计算n个月的利息
                                interest = money * rate * time / 12.0;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 365.0;
                                break;
                        }
                        break;
                    case 2: //计算天数不固定
                        switch (type){
                            case 0 ://计算n年的利息
                                interest = money * rate * time;
                                break;
                            case 1 ://计算一天的利息
                                interest = money * rate / 365.0;
                                break;
                        }
                        break;
                }
        }
        // Each result, whole-term or daily, is rounded with AppUtils.roundDouble(2, …) before it
        // is returned.
        interest = AppUtils.roundDouble(2, interest);
        return interest;
    }

    /***
     * 为定期产品生成某一天的计息业务
     * @param instance 数据库访问对象
     * @param product 定期产品
     * @param date 付息日期
     * @param interest 金额
     * @param version 版本号
     * @return 生成的计息记录数量
     */
    private int createInterestCharge(DBHelper instance, FixedFinanceProduct product, Date date, double interest, long version){
        // Writes one interest record (bill 19, type id the bare product id) on thisFund for the
        // given date and returns the changed line count. An existing record is replaced only if it
        // is marked removed; otherwise nothing is written and 0 is returned. A SQLException is
        // printed and gives 0.
        int result = 0;
        try {
            // The id is productId_yyyyMMdd, so each product has at most one interest record per
            // calendar day, and reruns reuse the same id.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
            String id = product.getProductId() + "_" + dateFormat.format(date);
            Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
            UserCharge charge = chargeDao.queryForId(id);
            // A live record for the day is left as it is, which lets recalcInterest rerun without
            // duplicating records. Records marked removed by resetInterestCharges are overwritten
            // through createOrUpdate.
            if(charge == null || charge.getOperationType()== 2){
                Date now = new Date();
                charge = new UserCharge(id);
                charge.setUserId(product.getUserId());
                charge.setFundAccount(product.getThisFund());
                charge.setBillId("19");
                charge.setDate(date);
                charge.setMoney(interest);
                charge.setType(7);
                charge.setTypeId(product.getProductId());
                charge.setVersion(version);
                charge.setUpdateTime(now);
                charge.setOperationType(1);
                charge.setDetailTime(DateUtils.getDateFormat().format(now));
                charge.setClientAddDate(now);
                result = chargeDao.createOrUpdate(charge).getNumLinesChanged();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Reopens an ended product: isEnd becomes 0, the end date is recalculated, and the settlement
     * and adjusting charges written by endProduct are marked removed with the new version. Emits
     * the total number of rows changed. The interest records and the remind are not changed here.
     */
    @Override
    public Single<Integer> reactivateProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext,product.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long lastVersion) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try{
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    long version = lastVersion + 1;
                                    int result = 0;
                                    Dao<UserCharge,String> chargeDao = instance.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> finDao = instance.getFixedFinanceProductDao();
                                    product.setUpdateTime(now);
                                    product.setVersion(version);
                                    product.setIsEnd(0);
                                    product.setOperatorType(1);
                                    int time = product.getTime();
                                    // The end date here is start + term without the one-day
                                    // reduction used by shouldAccrue. With no term it becomes
                                    // null.
                                    if(time != 0){//有期限时重新计算到期日
                                        Calendar endDay = DateUtils.newCalendar();
                                        endDay.setTime(product.getStartDate());
                                        int timeType = product.getTimeType();
                                        if(timeType == 0){
                                            endDay.add(Calendar.DAY_OF_YEAR,time);
                                        }else if(timeType == 1){
                                            endDay.add(Calendar.MONTH,time);
                                        }else {
                                            endDay.add(Calendar.YEAR,time);
                                        }
                                        product.setEndDate(endDay.getTime());
                                    }else {
                                        product.setEndDate(null);
                                    }
                                    result += finDao.update(product);

                                    //将结束产品时生成的流水标记为删除
                                    UpdateBuilder<UserCharge,String> updateBuilder = chargeDao.updateBuilder();
                                    // One UpdateBuilder sets the same write date, version and
                                    // operator type 2 for each bill id in turn. A new where() is
                                    // built for every update call.
                                    updateBuilder.updateColumnValue("cwritedate",now)
                                            .updateColumnValue("iversion",version)
                                            .updateColumnValue("operatortype",2);
                                    // Each update matches one settlement bill id on the fund
                                    // endProduct wrote it to (4 and 18 on thisFund; 3, 17 and 20
                                    // on eTargetFund), with a cid starting with the product id.
                                    updateBuilder.where().eq("ibillid","4")
                                            .eq("ifunsid",product.getThisFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    updateBuilder.where().eq("ibillid","3")
                                            .eq("ifunsid",product.getETargetFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    updateBuilder.where().eq("ibillid","18")
                                            .eq("ifunsid",product.getThisFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    updateBuilder.where().eq("ibillid","17")
                                            .eq("ifunsid",product.getETargetFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    updateBuilder.where().eq("ibillid","20")
                                            .eq("ifunsid",product.getETargetFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    //补偿计息
                                    updateBuilder.where().in("ibillid","21","22")
                                            .eq("ifunsid",product.getThisFund())
                                            .like("cid",product.getProductId().concat("%"))
                                            .and(3);
                                    result += updateBuilder.update();
                                    return result;
                                }
                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }
}
