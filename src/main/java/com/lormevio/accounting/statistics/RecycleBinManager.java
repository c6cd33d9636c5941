/*
 * Maintains a per-user recycle bin of deleted items (charges, fund accounts, books and wishes),
 * stored as RecycleBin rows tagged with an item type (0 to 3) and an operation type (0 for in the
 * bin, 1 for restored, 2 for purged). Items enter the bin through the static save helpers or the
 * one-time initRecycleBin scan. They leave through restoreRecycleBin, which revives every
 * soft-deleted row whose write date equals the bin's add date, or through deleteRecycleBins.
 * mergeRecycleBins applies bins from sync, and VersionProvider supplies the current version, so
 * each local write stamps version + 1. Writers hold the DBHelper write lock and release it in
 * finally.
 */
package com.lormevio.accounting.statistics;

import io.reactivex.SingleEmitter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.RecycleBinRepository;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.data.RecycleBinDetail;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserChargeRelation;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class RecycleBinManager implements RecycleBinRepository {

    /**
     * Debug logger for the failure and count messages below. Failures are logged, not rethrown, in
     * the non-Rx methods.
     */
    private Logger logger=new Logger();

    /**
     * Source of the user's current sync version. Every write here stamps the value it returns plus
     * one, so the change sorts above what has already been synced.
     */
    private VersionProvider versionProvider;

    public RecycleBinManager(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Builds the bin from existing soft-deleted data the first time a user has none. It returns
     * true only when bins were written. Any exception is logged and gives false, and because
     * create runs last, nothing is written in that case.
     */
    @Deprecated
    @Override
    public boolean initRecycleBin(Context context, String userId) {

        DBHelper dbHelper=DBHelper.getInstance(context);

        try {

            // Any existing bin row for the user means the bin was already built, so the method
            // runs at most once per user.
            if(dbHelper.getRecycleBinDao().queryBuilder().where().eq("cuserid",userId).countOf()>0L)
                return false;

            // Write dates of related rows must be aligned before the bins are built, because
            // restore later matches rows by exact write date.
            fixRecycleBinOldTime(context,userId,versionProvider.getVersionSync(context,userId));

            List<RecycleBin> recycleBins=new ArrayList<>();

            //添加账本到回收站
            QueryBuilder<BooksType,String> bookBuilder=dbHelper.getBooksTypeDao().queryBuilder();
            Where<BooksType,String> bookWhere=bookBuilder.where();
            // and(2) joins the two preceding eq clauses: rows of this user with operatortype 2.
            bookWhere.eq("cuserid",userId)
                    .eq("operatortype",2).and(2);

            for (BooksType bookType : bookBuilder.query()){
                recycleBins.add(booksTypeToRecycleBin(bookType));
            }

            //添加账户到回收站
            QueryBuilder<FundAccount,String> accountBuilder=dbHelper.getFundAccountDao().queryBuilder();
            Where<FundAccount,String> accountWhere=accountBuilder.where();
            accountWhere.eq("cuserid",userId)
                    .eq("operatortype",2).and(2);

            for (FundAccount fund : accountBuilder.query()){
                recycleBins.add(fundAccountToRecycleBin(fund));
            }

            //添加流水到回收站
            String chargeSql=context.getString(R.string.recycleBinJustChargeDeleteIds);
            // The raw query text comes from a string resource and takes the user id as its only
            // argument. The first column of each result row is used as a charge id.
            List<String[]> chargeIds=dbHelper.getUserChargeDao().queryRaw(chargeSql,userId).getResults();
            Dao<UserCharge,String> chargeDao=dbHelper.getUserChargeDao();
            for (String[] ids: chargeIds){
                // A charge id with no row makes chargeToRecycleBin throw. The outer catch then
                // returns false and no bins are created.
                UserCharge charge=chargeDao.queryForId(ids[0]);
                recycleBins.add(chargeToRecycleBin(charge));
            }

            // Sorts ascending by update time, so bins are inserted oldest first regardless of
            // their type.
            Collections.sort(recycleBins, new Comparator<RecycleBin>() {
                @Override
                public int compare(RecycleBin o1, RecycleBin o2) {
                    Long time1=o1.getUpdateTime().getTime();
                    Long time2=o2.getUpdateTime().getTime();
                    return time1.compareTo(time2);
                }
            });

            dbHelper.getRecycleBinDao().create(recycleBins);

            return true;

        } catch (Exception e) {
            logger.d("generateDefaultDataForUser failed!",e);
            return false;
        }
    }

    /**
     * Rewrites cwritedate and iversion on rows linked to deleted accounts and books so they match
     * the write date produced by each resource query. It returns the total rows changed, or 0 if
     * any step throws. Updates already applied before a failure are not rolled back here.
     */
    private int fixRecycleBinOldTime(Context context, String userId, long version) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        int count = 0;

        // The write lock is held for the whole sequence of updates and always released in finally.
        dbHelper.getWriteLock().lock();

        try {

            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

            // All rows touched in one call get the same version. For example, version 41 is
            // written as "42".
            String stringVersion = String.valueOf(version + 1);

            //账户关联的流水
            String fundAccountSql = context.getString(R.string.recycleBinDateTimeFixer_FA_UserCharge);
            List<String[]> results = dbHelper.getFundAccountDao().queryRaw(fundAccountSql, userId).getResults();
            for (String[] result : results) {
                // result[0] is the row id and result[1] is the write date to copy onto it. The
                // same pattern is used in each block below.
                count += chargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ",result[1],stringVersion,result[0]);
            }

            //信用卡扩展表关联的流水和提醒
            String creditExtraSql = context.getString(R.string.recycleBinDateTimeFixer_FA_CreditExtra);
            results = dbHelper.getCreditDao().queryRaw(creditExtraSql, userId).getResults();
            for (String[] result : results) {
                count += chargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ccardid = ? ",result[1],stringVersion,result[0]);
                // result[2] holds a remind id. An empty value means no linked remind, so the
                // remind update is skipped.
                if (!TextUtils.isEmpty(result[2])) {//remind
                    String remindSql = context.getString(R.string.recycleBinDateTimeFixer_FA_Remind);
                    // Arguments are bound in the order of the resource SQL's placeholders: date,
                    // version, remind id, then the card id twice.
                    count += dbHelper.getRemindDao().updateRaw(remindSql, result[1], stringVersion ,result[2],result[0],result[0]);
                }
            }

            //借贷及其提醒
            String loanOwedSql = context.getString(R.string.recycleBinDateTimeFixer_FA_LoanOwed);
            results = dbHelper.getFundAccountDao().queryRaw(loanOwedSql, userId).getResults();
            for (String[] result : results) {
                // updateRaw runs any statement on the shared connection, so the charge DAO can
                // update bk_loan here. The same applies to the other tables below.
                count += chargeDao.updateRaw("update bk_loan set cwritedate = ?, iversion=?  where loanid = ? ",result[1],stringVersion,result[0]);
                if (!TextUtils.isEmpty(result[2])) {//remind
                    String remindSql = context.getString(R.string.recycleBinDateTimeFixer_FA_Remind);
                    count += dbHelper.getRemindDao().updateRaw(remindSql, result[1], stringVersion ,result[2],result[0],result[0]);
                }
            }

            //autoConfig
            String autoConfigSql = context.getString(R.string.recycleBinDateTimeFixer_FA_AutoConfig);
            results = dbHelper.getFundAccountDao().queryRaw(autoConfigSql, userId).getResults();
            for (String[] result : results) {
                count += chargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfig = ? ",result[1],stringVersion,result[0]);
            }

            //转账周期表
            String transferCycleSql = context.getString(R.string.recycleBinDateTimeFixer_FA_TransferCycle);
            results = dbHelper.getFundAccountDao().queryRaw(transferCycleSql, userId).getResults();
            for (String[] result : results) {
                count += chargeDao.updateRaw("update bk_transfer_cycle set cwritedate = ?, iversion=?  where icycleid = ? ",result[1],stringVersion,result[0]);
            }

            //账本关联的流水
            String userChargeSql = context.getString(R.string.recycleBinDateTimeFixer_BK_UserCharge);
            results = dbHelper.getFundAccountDao().queryRaw(userChargeSql, userId).getResults();
            for (String[] result : results) {
                count += chargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ",result[1],stringVersion,result[0]);
            }

            //bk_autoConfig
            String bkAutoConfigSql = context.getString(R.string.recycleBinDateTimeFixer_BK_AutoConfig);
            results = dbHelper.getFundAccountDao().queryRaw(bkAutoConfigSql, userId).getResults();
            for (String[] result : results) {
                count += chargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfig = ? ",result[1],stringVersion,result[0]);
            }

            if (count > 0) {
                logger.d("fixRecycleBinOldTime count=%d", count);
            }

        } catch (Exception e) {
            logger.d("fixRecycleBinOldTime failed!",e);
            // Returning 0 drops any partial count. Callers treat a failure like "nothing fixed".
            return 0;
        } finally {
            dbHelper.getWriteLock().unlock();
        }

        return count;

    }

    /**
     * Type 0 marks a charge bin, keyed by the charge id. Add date and update time both come from
     * the charge's update time, and operation type 0 means the item is currently in the bin.
     */
    private static RecycleBin chargeToRecycleBin(UserCharge charge){
        RecycleBin bin=new RecycleBin(charge.getUserId(), 0, charge.getChargeId());
        bin.setAddDate(charge.getUpdateTime());
        bin.setUpdateTime(charge.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(charge.getVersion());
        return bin;
    }

    /**
     * Type 1 marks a fund account bin. Its add date is later matched against related rows' write
     * dates when the bin is restored or shown.
     */
    private static RecycleBin fundAccountToRecycleBin(FundAccount fundAccount){

        RecycleBin bin=new RecycleBin(fundAccount.getUserId(), 1, fundAccount.getFundId());
        bin.setAddDate(fundAccount.getUpdateTime());
        bin.setUpdateTime(fundAccount.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(fundAccount.getVersion());
        return bin;

    }

    /**
     * Type 2 marks a books bin, built the same way from the books row's update time and version.
     */
    private static RecycleBin booksTypeToRecycleBin(BooksType booksType){
        RecycleBin bin=new RecycleBin(booksType.getUserId(),2,booksType.getBooksId());
        bin.setAddDate(booksType.getUpdateTime());
        bin.setUpdateTime(booksType.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(booksType.getVersion());
        return bin;
    }

    /**
     * Type 3 marks a wish bin. Unlike the others, it uses the wish's write date for both add date
     * and update time.
     */
    private static RecycleBin wishToRecycleBin(Wish wish){
        RecycleBin bin=new RecycleBin(wish.getUserId(), 3, wish.getWishId());
        bin.setAddDate(wish.getWriteDate());
        bin.setUpdateTime(wish.getWriteDate());
        bin.setOperationType(0);
        bin.setVersion(wish.getVersion());
        return bin;
    }

    /**
     * Charges whose bill id is shorter than four characters get no bin and return 0. For example,
     * bill id "12" is skipped, while "1001" is saved.
     */
    static int saveChargeRecycleBin(DBHelper dbHelper, UserCharge userCharge) throws SQLException {
        if(userCharge.getBillId().length()<4)
            return 0;
        // createOrUpdate inserts when no row has this id and updates otherwise. The returned count
        // is the number of rows changed, so 1 in either case.
        Dao.CreateOrUpdateStatus status= dbHelper.getRecycleBinDao().createOrUpdate(chargeToRecycleBin(userCharge));
        return status.getNumLinesChanged();
    }

    static int saveFundAccountRecycleBin(DBHelper dbHelper, FundAccount fundAccount) throws SQLException {
        Dao.CreateOrUpdateStatus status = dbHelper.getRecycleBinDao().createOrUpdate(fundAccountToRecycleBin(fundAccount));
        return status.getNumLinesChanged();
    }

    static int saveBooksTypeRecycleBin(DBHelper dbHelper, BooksType booksType) throws SQLException {
        Dao.CreateOrUpdateStatus status=dbHelper.getRecycleBinDao().createOrUpdate(booksTypeToRecycleBin(booksType));
        return status.getNumLinesChanged();
    }

    static int saveWishRecycleBin(DBHelper dbHelper, Wish wish) throws SQLException {
        Dao.CreateOrUpdateStatus status=dbHelper.getRecycleBinDao().createOrUpdate(wishToRecycleBin(wish));
        return status.getNumLinesChanged();
    }

    /**
     * Hard-deletes every bin row of the user, with no soft-delete or version stamp, and returns
     * the number of rows removed.
     */
    @Override
    public int clearRecycleBin(Context appContext, String userId) throws SQLException {
        DeleteBuilder<RecycleBin,String> deleteBuilder=DBHelper.getInstance(appContext).getRecycleBinDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid",userId);
        return deleteBuilder.delete();
    }

    @Override
    public List<RecycleBin.Raw> getRecycleBinRaws(Context appContext, String userId, long version) throws SQLException {
        // Returns the raw bin rows changed after the given version, which are the user's local
        // changes not yet synced. and(2) joins the user and version clauses.
        return DBHelper.getInstance(appContext)
                .getRawDao(RecycleBin.Raw.class)
                .queryBuilder()
                .where()
                .eq("cuserid",userId)
                .gt("iversion",version)
                .and(2)
                .query();
    }

    /**
     * Applies bins received from sync in one transaction under the write lock. It returns false if
     * the transaction throws an SQLException, and the transaction is rolled back.
     */
    @Override
    public boolean mergeRecycleBins(Context appContext, Iterator<RecycleBin.Raw> bins, String userId, long lastVersion, long maxVersion) {
        DBHelper dbHelper=DBHelper.getInstance(appContext.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    JZDao<RecycleBin.Raw, String> dao = dbHelper.getRawDao(RecycleBin.Raw.class);
                    // First, the user's local entries changed since lastVersion are moved to
                    // maxVersion+1. They then stay above the merged version and are still uploaded
                    // on the next sync.
                    UpdateBuilder<RecycleBin.Raw,?> updateBuilder=dao.updateBuilder();
                    updateBuilder.updateColumnValue("iversion",maxVersion+1);
                    updateBuilder.where().eq("cuserid",userId).and().gt("iversion",lastVersion);
                    updateBuilder.update();

                    // Prepared once and rebound for each bin. It looks up an existing local row by
                    // item id and type, reading only its rid and write date.
                    JZFastQuery<RecycleBin.Raw, String> testQuery = dao.fastQuery().selectColumns("rid").selectColumns("cwritedate")
                            .where().eq("cid", JZWhere.ARG).eq("itype", JZWhere.ARG).and(2).build();

                    while (bins.hasNext()) {
                        RecycleBin.Raw bin = bins.next();
                        // The type is bound as a string because the fast query takes string
                        // arguments.
                        RecycleBin.Raw old = testQuery.bindArgs(bin.cid,String.valueOf(bin.type)).queryForFirst();
                        // An unknown item is inserted as is, keeping the incoming version.
                        if (old == null) {
                            dao.create(bin);
                        } else if (old.updateTime.compareTo(bin.updateTime) < 0) {
                            dao.update(bin);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeBudgets failed",e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Emits the number of rows changed: the rows revived in all restorable tables plus the bin row
     * itself. It emits 0 when the bin does not exist or its type is above 3.
     */
    @Override
    public Single<Integer> restoreRecycleBin(Context appContext, String recycleBinId) {

        final Context finalContext=appContext.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {

                final DBHelper dbHelper = DBHelper.getInstance(finalContext);
                // The lock is taken when the Single is subscribed, on the subscribing thread, and
                // released in finally after success or error.
                dbHelper.getWriteLock().lock();

                try {

                    final RecycleBin recycleBin = DBHelper.getInstance(finalContext).getRecycleBinDao().queryForId(recycleBinId);

                    if (recycleBin == null || recycleBin.getType() > 3) {
                        emitter.onSuccess(0);
                        return;
                    }

                    // Table restore and the bin update share one transaction, so a failure rolls
                    // back both and is emitted through onError.
                    emitter.onSuccess(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int count = 0;
                            // The version and date are read once, so every restored row and the
                            // bin share the same version + 1 and write date.
                            long version = versionProvider.getVersionSync(finalContext, recycleBin.getUserId());
                            Date date = new Date();
                            count += restoreTables(dbHelper, recycleBin, date, version);//更新账本和流水、关联表
                            // Operation type 1 marks the bin as restored. getRecycleBinDetails
                            // lists only type 0, so the bin disappears from the list.
                            recycleBin.setOperationType(1);
                            recycleBin.setVersion(version + 1);
                            recycleBin.setUpdateTime(date);
                            count += dbHelper.getRecycleBinDao().update(recycleBin);//更新垃圾箱
                            return count;
                        }
                    }));


                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

            }
        });

    }

    private Class<?>[] getRestorableTables() {
        return new Class<?>[] {
                AutoConfig.class,
                BooksType.class,
                Budget.class,
                CreditExtra.class,
                CreditRepayment.class,
                ExpenseCharge.class,
                ExpenseProject.class,
                FixedFinanceProduct.class,
                FundAccount.class,
                FundBillType.class,
                LoanOwed.class,
                Member.class,
                MemberCharge.class,
                Remind.class,
                TransferCycle.class,
                UserBillType.class,
                UserCharge.class,
                UserImages.class,
                Wish.class,
                WishCharge.class,
                UserChargeRelation.class,
                HouseLoan.class,
                HouseLoanRepayment.class,
                AntCashNow.class,
                AntCashNowLoan.class
        };
    }

    /**
     * Revives every row of the user with operatortype 2 whose cwritedate equals the bin's add
     * date, in each restorable table. Rows deleted together share one write date, so this restores
     * an item together with its related rows. Each revived row gets operatortype 1, version + 1
     * and the new date. It returns the total rows revived.
     */
    private int restoreTables(DBHelper helper, RecycleBin recycleBin, Date date, long version) throws Exception {

        // Both times are formatted with the same pattern, so the string comparison against
        // cwritedate matches the stored format.
        String oldTime = DateUtils.getDateTimeFormat().format(recycleBin.getAddDate());
        String newTime = DateUtils.getDateTimeFormat().format(date);
        int count = 0;

        Class<?>[] restorableTables = getRestorableTables();

        for (Class<?> tableClass : restorableTables) {
            DatabaseTable tableAnnotation = tableClass.getAnnotation(DatabaseTable.class);
            // A class without the annotation is logged and skipped. The remaining tables are still
            // restored.
            if (tableAnnotation == null) {
                Log.e("---", String.format("Restorable table %s does not have DatabaseTable annotation!!! Ignore restore", tableClass.getName()));
            } else {
                try {
                    String sql;
                    // The fund table also matches hidden accounts (idisplay = 0) with the same
                    // write date and makes them visible again.
                    if ("bk_fund_info".equals(tableAnnotation.tableName())) {
                        //账户表还原时均设置idisplay字段为1
                        sql = "update " + tableAnnotation.tableName() + " set operatortype = ?, iversion = ?, cwritedate= ?, idisplay = 1 " +
                                "where (operatortype = 2 or idisplay = 0) and cwritedate = ? and cuserid = ?";
                    } else {
                        sql = "update " + tableAnnotation.tableName() + " set operatortype = ?, iversion = ?, cwritedate= ? " +
                                "where operatortype = 2 and cwritedate = ? and cuserid = ?";
                    }
                    // Arguments follow the placeholders: operatortype 1, version + 1 (for example
                    // 41 gives "42"), new time, old time, user id.
                    int restored = helper.getUserChargeDao().updateRaw(sql, String.valueOf(1), String.valueOf(version + 1), newTime, oldTime, recycleBin.getUserId());
                    count += restored;
                }catch (Exception e){
                        // retry without the user filter
                        String sql = "update " + tableAnnotation.tableName() + " set operatortype = ?, iversion = ?, cwritedate= ? " +
                                "where operatortype = 2 and cwritedate = ?";
                        // This fallback drops the user clause, so it revives matching rows of
                        // every user in that table. An exception here is not caught and aborts the
                        // whole restore.
                        int restored = helper.getUserChargeDao().updateRaw(sql, String.valueOf(1), String.valueOf(version + 1), newTime, oldTime);
                        count += restored;
                }
            }
        }
        return count;
    }

    /**
     * Emits the user's bins still in the bin, newest first, each expanded with its item and
     * related counts. Items that fail to load are logged and left out. Any other failure is
     * emitted through onError.
     */
    @Override
    public Single<List<RecycleBinDetail>> getRecycleBinDetails(final Context appContext, final String userId) {

        final Context context=appContext.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<RecycleBinDetail>>() {
            @Override
            public void subscribe(SingleEmitter<List<RecycleBinDetail>> emitter) {

                DBHelper dbHelper = DBHelper.getInstance(context);

                try {

                    QueryBuilder<RecycleBin, String> binBuilder = dbHelper.getRecycleBinDao().queryBuilder();
                    Where<RecycleBin, String> where = binBuilder.where();
                    where.eq("operatortype", 0)
                            .eq("cuserid", userId).and(2);

                    // Passing false sorts by client add date in descending order, so the newest
                    // deletions come first.
                    binBuilder.orderBy("clientadddate", false);

                    List<RecycleBin> bins = binBuilder.query();

                    List<RecycleBinDetail> details = new ArrayList<>(bins.size());

                    // Books ids of shared books the user belongs to with a non-zero state. Charges
                    // in those books are hidden from the list.
                    List<String[]> results = dbHelper.getShareBooksDao().queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?", userId).getResults();
                    Set<String> shareBooksIds = new HashSet<>(results.size());
                    for (String[] rets : results) {
                        shareBooksIds.add(rets[0]);
                    }

                    // A new formatter per subscription, since SimpleDateFormat is not thread-safe.
                    // The day-only text uses the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    for (RecycleBin bin : bins) {

                        try {

                            if (bin.getType() == 0) {

                                UserCharge charge = dbHelper.getUserChargeDao().queryForId(bin.getCid());
                                // Charge bins are dropped when the charge row is gone or it
                                // belongs to a listed shared book. Other types are always built.
                                if (charge == null || shareBooksIds.contains(charge.getBooksId()))
                                    continue;

                            }

                            RecycleBinDetail detail = buildRecycleBinDetail(context, bin);
                            detail.setDateText(sdf.format(detail.getRecycleBin().getAddDate()));
                            details.add(detail);

                        } catch (Exception e) {

                            logger.d("read recycleBin detail data failed!->rb=" + bin);

                        }

                    }

                    emitter.onSuccess(details);

                } catch (Exception e) {
                    emitter.onError(e);
                }

            }
        });

    }

    /**
     * Loads the binned item by its type and fills the detail with counts of related soft-deleted
     * rows that share the bin's add date. An unknown type returns a detail holding only the bin.
     */
    private RecycleBinDetail buildRecycleBinDetail(Context context, RecycleBin bin) throws SQLException {

        final RecycleBinDetail detail = new RecycleBinDetail(bin);
        final DBHelper dbHelper =DBHelper.getInstance(context);

        switch (bin.getType()) {
            case 0:

                UserCharge charge = dbHelper.getUserChargeDao().queryForId(bin.getCid());
                // The bill type is looked up by charge id through another service and attached to
                // the charge before the detail stores it.
                charge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(context,bin.getCid()));

                detail.setCharge(charge);

                // Local books give a name plus member names. A books id missing locally is looked
                // up as shared books and marked as shared.
                if (!TextUtils.isEmpty(charge.getBooksId())) {

                    BooksType booksType = dbHelper.getBooksTypeDao().queryForId(charge.getBooksId());
                    if (booksType != null) {
                        detail.setBooksName(booksType.getName());
                        detail.setShareBooks(false);

                        // Member names come from the member-charge link joined to members for this
                        // charge.
                        List<String[]> results = dbHelper.getMemberChargeDao().queryRaw("select bm.cname from bk_member_charge mc inner join bk_member bm on mc.cmemberid = bm.cmemberid where mc.ichargeid = ? ", charge.getChargeId()).getResults();

                        StringBuilder memberNames = new StringBuilder();

                        for(String[] rets: results){
                            memberNames.append(rets[0]).append(",");
                        }

                        // Drops the trailing separator. For example, "A,B," becomes "A,B". With no
                        // members the text stays empty.
                        if (memberNames.length() > 0)
                            memberNames.deleteCharAt(memberNames.length() - 1);

                        detail.setMemberNames(memberNames.toString());
                    } else {
                        ShareBooks sb = dbHelper.getShareBooksDao().queryForId(charge.getBooksId());
                        detail.setBooksName(sb.getName());
                        detail.setShareBooks(true);
                    }
                }

                // The fallback name covers charges with no members, no books id, or books in
                // shared books, since none of those set member names.
                if (TextUtils.isEmpty(detail.getMemberNames())) {
                    detail.setMemberNames("我");
                }

                break;

            case 1:

                FundAccount fundAccount = dbHelper.getFundAccountDao().queryForId(bin.getCid());
                detail.setFundAccount(fundAccount);

                // The parent fund id decides which extra counts apply. Credit-type parents count
                // reminds, and parent ids "10" and "11" count loans and their reminds.
                if (FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId())) {

                    QueryBuilder<CreditExtra, Long> creditExtraBuilder = dbHelper.getCreditDao().queryBuilder();
                    Where<CreditExtra, Long> creditWhere = creditExtraBuilder.where();

                    creditWhere.eq("cfundid", fundAccount.getFundId())
                            .eq("operatortype", 2).and(2);

                    QueryBuilder<Remind, String> reminds = dbHelper.getRemindDao().queryBuilder();
                    Where<Remind, String> remindWhere = reminds.where();
                    remindWhere.eq("cuserid", fundAccount.getUserId())
                            .eq("operatortype", 2).and(2);

                    // The join keeps only the user's deleted reminds referenced by a deleted
                    // credit extra of this account.
                    reminds.join("cremindid", "cremindid", creditExtraBuilder);

                    detail.setRemindCount(reminds.countOf());

                } else if ("10".equals(fundAccount.getParent().getFundId()) || "11".equals(fundAccount.getParent().getFundId())) {
                    QueryBuilder<LoanOwed, String> loanOwedBuilder = dbHelper.getLoanOwedDao().queryBuilder();

                    Where<LoanOwed, String> loanOwedWhere = loanOwedBuilder.where();
                    // or(3) groups the three fund-id clauses, so any of them can match. and(4)
                    // then requires user, operatortype 2, the bin's add date, and that group.
                    loanOwedWhere.eq("cuserid", fundAccount.getUserId())
                            .eq("operatortype", 2)
                            .eq("cwritedate", bin.getAddDate())
                            .eq("cetarget", fundAccount.getFundId())
                            .eq("ctargetfundid", fundAccount.getFundId())
                            .eq("cthefundid", fundAccount.getFundId()).or(3)
                            .and(4);
                    detail.setLoanOwedCount(loanOwedBuilder.countOf());

                    QueryBuilder<Remind, String> reminds = dbHelper.getRemindDao().queryBuilder();
                    Where<Remind, String> remindWhere = reminds.where();
                    remindWhere.eq("operatortype", 2)
                            .eq("cuserid", fundAccount.getUserId()).and(2);

                    // Counts the user's deleted reminds that are linked to the loans matched
                    // above.
                    reminds.join("cremindid", "cremindid", loanOwedBuilder);

                    detail.setRemindCount(reminds.countOf());

                }

                QueryBuilder<UserCharge, String> ucBuilder = dbHelper.getUserChargeDao().queryBuilder();
                Where<UserCharge, String> ucWhere = ucBuilder.where();
                // and(4) requires all four clauses: deleted charges of this account written at the
                // bin's add date, which are the ones a restore would revive.
                ucWhere.eq("cuserid", fundAccount.getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", bin.getAddDate())
                        .eq("ifunsid", fundAccount.getFundId())
                        .and(4);
                detail.setChargeCount(ucBuilder.countOf());

                QueryBuilder<AutoConfig, String> acBuilder = dbHelper.getAutoConfigDao().queryBuilder();
                Where<AutoConfig, String> acWhere = acBuilder.where();
                acWhere.eq("cuserid", fundAccount.getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", bin.getAddDate())
                        .eq("ifunsid", fundAccount.getFundId())
                        .and(4);
                detail.setAutoConfigCount(acBuilder.countOf());

                QueryBuilder<TransferCycle, String> cycleBuilder = dbHelper.getTransferCycleDao().queryBuilder();
                Where<TransferCycle, String> cycleWhere = cycleBuilder.where();
                // or(2) matches the account as either side of a transfer. and(4) combines user,
                // that group, operatortype 2, and the write date.
                cycleWhere.eq("cuserid", fundAccount.getUserId())
                        .eq("ctransferoutaccountid", fundAccount.getFundId())
                        .eq("ctransferinaccountid", fundAccount.getFundId()).or(2)
                        .eq("operatortype", 2)
                        .eq("cwritedate", bin.getAddDate())
                        .and(4);

                detail.setTransferCycleCount(cycleBuilder.countOf());

                break;
            case 2:

                BooksType booksType = dbHelper.getBooksTypeDao().queryForId(bin.getCid());
                detail.setBooksType(booksType);

                QueryBuilder<UserCharge, String> bookChargeBuilder = dbHelper.getUserChargeDao().queryBuilder();
                Where<UserCharge, String> bookChargeWhere = bookChargeBuilder.where();
                bookChargeWhere.eq("cuserid", booksType.getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", bin.getAddDate())
                        .eq("cbooksid", booksType.getBooksId())
                        .and(4);
                detail.setChargeCount(bookChargeBuilder.countOf());

                QueryBuilder<AutoConfig, String> bookConfigBuilder = dbHelper.getAutoConfigDao().queryBuilder();
                Where<AutoConfig, String> bookConfigWhere = bookConfigBuilder.where();
                bookConfigWhere.eq("cuserid", booksType.getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", bin.getAddDate())
                        .eq("cbooksid", booksType.getBooksId())
                        .and(4);
                detail.setAutoConfigCount(bookConfigBuilder.countOf());

                QueryBuilder<Budget, String> budgetBuilder = dbHelper.getBudgetDao().queryBuilder();
                Where<Budget, String> budgetWhere = budgetBuilder.where();
                // Unlike the other counts, this counts budgets of the books that are not deleted
                // (ne 2), with no write-date filter.
                budgetWhere.eq("cbooksid", booksType.getBooksId())
                        .eq("cuserid", booksType.getUserId())
                        .ne("operatortype", 2)
                        .and(3);
                detail.setBudgetCount(budgetBuilder.countOf());

                break;
            case 3:

                Wish wish = dbHelper.getWishDao().queryForId(bin.getCid());
                detail.setWish(wish);

                QueryBuilder<WishCharge, String> wishChargeBuilder = dbHelper.getWishChargerDao().queryBuilder();
                Where<WishCharge, String> wishChargeWhere = wishChargeBuilder.where();
                // Wish charges are matched by wish id and the wish's own write date, not the bin's
                // add date.
                wishChargeWhere.eq("wishid", wish.getWishId())
                        .eq("cwritedate", wish.getWriteDate())
                        .and(2);

                List<WishCharge> wishCharges = wishChargeBuilder.query();

                double currentMoney = 0d;

                // Type 0 adds and any other type subtracts. For example, 100 and 50 of type 0 with
                // 30 of type 1 give 120.
                for (WishCharge wc : wishCharges) {
                    if (wc.getType() == 0)
                        currentMoney += wc.getMoney();
                    else
                        currentMoney -= wc.getMoney();
                }

                // The total is rounded to two decimals before it is stored on the detail.
                detail.setWishMoney(AppUtils.round2(currentMoney));

                break;

        }

        return detail;

    }

    /**
     * Marks the given bins as purged (operation type 2) and emits the number of rows updated. Bins
     * that are missing or not in state 0 are skipped, so repeated or already-restored ids add
     * nothing, and no ids gives 0.
     */
    @Override
    public Single<Integer> deleteRecycleBins(final Context appContext, final String userId, final String... binIds) {

        final Context finalContext=appContext.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {

                DBHelper dbHelper = DBHelper.getInstance(finalContext);
                // The write lock is held while the bins are updated one by one. Each update is
                // separate, with no transaction around the loop.
                dbHelper.getWriteLock().lock();

                try {

                    // One version is read for the whole call, so every purged bin gets the same
                    // version + 1 and write date.
                    long version=versionProvider.getVersionSync(finalContext,userId);

                    Dao<RecycleBin,String> dao = DBHelper.getInstance(finalContext).getRecycleBinDao();

                    Date writeDate=new Date();

                    int count=0;

                    for (String binId:binIds){
                        RecycleBin rb=dao.queryForId(binId);
                        if(rb==null||rb.getOperationType()!=0)
                            continue;
                        // The bin row is kept and only its state changes. Its newer version lets
                        // getRecycleBinRaws pick it up for the next sync.
                        rb.setOperationType(2);
                        rb.setUpdateTime(writeDate);
                        rb.setVersion(version+1);
                        count+=dao.update(rb);
                    }

                    emitter.onSuccess(count);

                } catch (Exception e) {
                    emitter.onError(e);
                }finally {
                    dbHelper.getWriteLock().unlock();
                }

            }
        });

    }

}
