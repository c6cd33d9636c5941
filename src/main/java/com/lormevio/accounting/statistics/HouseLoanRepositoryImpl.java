/*
 * Stores house loans together with their repayments, reminders and the fund account each loan
 * owns, and reads them back from the local database. Reads are lazy RxJava Singles that query
 * through DBHelper's DAOs, filter out rows with operatortype 2, and pass over rows that are
 * settled where a method asks for that. The save, balance, delete and merge paths take the
 * DBHelper write lock and run one ORMLite transaction, and the first three fetch the user's
 * version from VersionProvider first. Every row that a write touches is stamped with version + 1
 * and the current time, so getRawsSince(version) returns it. The settle paths turn unpaid
 * repayments into paid or settled ones and add the matching charge records.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.HouseLoanRepository;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.sync.HouseLoanFlowGenerator;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class HouseLoanRepositoryImpl implements HouseLoanRepository {
    /**
     * Supplies the user's current version. Writes stamp rows with that value plus one, which is
     * greater than the version given and so passes the iversion > version test in getRawsSince.
     */
    private VersionProvider versionProvider;
    private Logger logger;

    public HouseLoanRepositoryImpl(VersionProvider versionProvider) {
        logger = new Logger();
        this.versionProvider = versionProvider;
    }

    @Override
    public List<HouseLoan.Raw> getRawsSince(Context context, String userId, long version) throws SQLException {
        // Returns every raw row of the user whose iversion is strictly greater than version, with
        // no filter on operatortype. For example, version 10 returns rows at 11 and above but not
        // a row at 10; and(2) joins the two clauses before it.
        JZDao<HouseLoan.Raw, String> dao = DBHelper.getInstance(context).getRawDao(HouseLoan.Raw.class);
        return dao.queryBuilder()
                .where()
                .gt("iversion", version)
                .eq("cuserid", userId)
                .and(2)
                .query();
    }

    @Override
    public boolean mergeHouseLoanRaws(Context context, final Iterator<HouseLoan.Raw> rawIterator, final String userId, final long oldVersion, final long newVersion) {
        // The write lock is held for the whole transaction and released in finally. A SQLException
        // makes callInTransaction roll back, and the method then logs it and falls through to
        // return false. A successful run returns true.
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final JZDao<HouseLoan.Raw, String> rawDao = dbHelper.getRawDao(HouseLoan.Raw.class);
                    UpdateBuilder<HouseLoan.Raw, String> updateBuilder = rawDao.updateBuilder();
                    // The user's local rows changed since oldVersion are bumped above newVersion
                    // before merging. This keeps them ahead of the incoming version so they are
                    // still sent on the next upload.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    // Only this user's rows above oldVersion are bumped. For example, with
                    // oldVersion 5 and newVersion 9, local rows at 6, 8 or 12 all become 10, while
                    // rows at 5 or below keep their version.
                    updateBuilder.where().eq("cuserid", userId).and().gt("iversion", oldVersion);
                    updateBuilder.update();

                    // Built once with a placeholder for the fund id and rebound for each incoming
                    // row. It fetches only _id and cwritedate because the merge only needs to find
                    // the local row and compare dates.
                    final JZFastQuery<HouseLoan.Raw, String> fiQuery = rawDao.fastQuery()
                            .selectColumns("_id")
                            .selectColumns("cwritedate")
                            .where()
                            .eq("cfundid", JZWhere.ARG)
                            .build();

                    while (rawIterator.hasNext()) {
                        HouseLoan.Raw raw = rawIterator.next();
                        // Incoming rows are matched to local rows by fund id, not by _id. A match
                        // is overwritten only when its writeDate is strictly earlier; equal dates
                        // keep the local row.
                        HouseLoan.Raw saved = fiQuery.bindArgs(raw.fundAccount).queryForFirst();
                        if (saved == null) { // 不存在，直接添加
                            rawDao.create(raw);
                        } else {
                            if (saved.writeDate.compareTo(raw.writeDate) < 0) { // 版本更新，执行更新
                                // The incoming row takes the local _id so that update rewrites the
                                // existing row instead of missing it.
                                raw._id = saved._id;
                                rawDao.update(raw);
                            }
                            // 版本过旧，不执行任何操作
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeHouseLoan failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    public Single<List<HouseLoan>> getHouseLoans(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Nothing is queried until subscription. The result is the user's loans that are neither
        // marked deleted (operatortype 2) nor settled (issettle 0), joined by and(3).
        return Single.create(new SingleOnSubscribe<List<HouseLoan>>() {
            @Override
            public void subscribe(SingleEmitter<List<HouseLoan>> emitter) throws Exception {
                QueryBuilder<HouseLoan, String> queryBuilder = DBHelper.getInstance(appContext).getHouseLoanDao()
                        .queryBuilder();
                queryBuilder.where().eq("cuserid", userId).ne("operatortype", 2).eq("issettle", 0).and(3);
                emitter.onSuccess(queryBuilder.query());
            }
        });
    }

    @Override
    public Single<Optional<HouseLoan>> getHouseLoanByFundId(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        // Returns the first loan on the fund id that is not marked deleted. More than one match is
        // only logged, and no match gives an empty Optional rather than an error.
        return Single.create(new SingleOnSubscribe<Optional<HouseLoan>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<HouseLoan>> emitter) throws Exception {
                QueryBuilder<HouseLoan, String> builder = DBHelper.getInstance(appContext).getHouseLoanDao().queryBuilder();
                builder.where().ne("operatortype", 2).eq("cfundid", fundId).and(2);
                List<HouseLoan> houseLoans = builder.query();
                if (houseLoans != null && houseLoans.size() > 0) {
                    if (houseLoans.size() > 1) {
                        logger.d("getHouseloanMsgByFundId fund more than one CreditExtra msg !!!");
                    }
                    emitter.onSuccess(Optional.ofNullable(houseLoans.get(0)));
                } else {
                    emitter.onSuccess(Optional.empty());
                }
            }
        });
    }

    @Override
    public Single<Integer> saveHouseLoanWithRepayments(Context context, final HouseLoan loan, final double balance, final List<HouseLoanRepayment> repayments) {
        final Context appContext = context.getApplicationContext();
        // After the version arrives, one transaction under the write lock saves the loan, its
        // repayments and flows, and then the adjustment charge. A -1 from the name check is
        // returned as is and skips the adjustment. saveHouseLoan returns -1 before it writes
        // anything, so the commit that follows stores nothing.
        return versionProvider.getVersion(appContext, loan.getUserid()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                int savedCount;
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // Any exception from the callable rolls back, leaves through apply, and
                    // reaches the Single as an error; the finally still releases the lock.
                    savedCount = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int loanCount = saveLoanAndRepayments(appContext, loan, version, repayments);
                            if (loanCount == -1) {
                                return loanCount;
                            }
                            int adjustmentCount = createAdjustmentCharge(appContext, loan, version, balance);
                            return loanCount + adjustmentCount;
                        }
                    });
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return savedCount;
            }
        });
    }

    @Override
    public Single<Integer> updateHouseLoanBalance(Context context, final HouseLoan loan, final double balance) {
        final Context appContext = context.getApplicationContext();
        // Saves the loan with balanceOnly true, which marks the fund account with operation type
        // 1, and then writes the adjustment charge for the new balance in the same transaction.
        // The result is the sum of the two counts.
        return versionProvider.getVersion(appContext, loan.getUserid()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // 先保存房贷账户
                            int loanCount = saveHouseLoan(appContext, loan, version, true);
                            // 再保存调整交易
                            return loanCount + createAdjustmentCharge(appContext, loan, version, balance);
                        }
                    });
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * When the loan saves without a name clash, saves the repayments through the repayment
     * service, blocking for its result, and then regenerates the user's house loan flows. The
     * count returned covers the repayments and flows only, while -1 passes through unchanged.
     */
    private Integer saveLoanAndRepayments(Context context, HouseLoan loan, Long version,
                                          List<HouseLoanRepayment> repayments) throws SQLException {

        int count = saveHouseLoan(context, loan, version, false);

        if (count != -1) {
            int repaymentCount = DataManager.getInstance().getHouseLoanRepaymentService()
                    .saveRepayments(context, repayments, loan.getUserid())
                    .blockingGet();
            int flowCount = HouseLoanFlowGenerator.generateHouseLoanFlows(context, loan.getUserid());
            return repaymentCount + flowCount;
        }

        return count;
    }

    /**
     * 将房贷信息保存到数据库
     *
     * @param loan    房贷信息
     * @param version 最新的版本号
     * @return 保存的条数，-1标识“房贷账户名称”重复
     */
    private Integer saveHouseLoan(Context context, HouseLoan loan, Long version, boolean balanceOnly) throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<HouseLoan, String> loanDao = dbHelper.getHouseLoanDao();
        Dao<Remind, String> remindDao = dbHelper.getRemindDao();
        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();

        FundAccount fundAccount = loan.getFundAccount();
        Remind remind = loan.getRemind();
        int numChanged = 0;

        // The name check runs before any write. Another fund account of the same user with the
        // same name and a different fund id that is not marked deleted makes the save return -1.
        // Excluding the loan's own fund id lets an edit keep its current name.
        QueryBuilder<FundAccount, String> fundQueryBuilder = fundAccountDao.queryBuilder();
        fundQueryBuilder.where()
                .eq("cacctname", fundAccount.getAccountName())
                .eq("cuserid", loan.getUserid())
                .ne("cfundid", fundAccount.getFundId())
                .ne("operatortype", 2)
                .and(4);
        List<FundAccount> sameNameAccounts = fundQueryBuilder.query();
        if (sameNameAccounts.size() > 0) {
            return -1;
        }

        // The stored loan is looked up by fund id whatever its operatortype, so that a reminder it
        // had can be retired below.
        HouseLoan dbLoan = loanDao.queryBuilder().where().eq("cfundid", loan.getFundAccount().getFundId())
                .queryForFirst();

        Date currDate = new Date();
        Remind dbRemind;
        // The old reminder is marked deleted only when it exists, is not already deleted, and is
        // being replaced by a reminder with a different id or removed with none. Saving the same
        // reminder again skips this branch and updates it below instead.
        if (dbLoan != null && (dbRemind = dbLoan.getRemind()) != null && dbRemind.getOperationType() != 2 &&
                (remind == null || !dbRemind.getRemindId().equals(remind.getRemindId()))) {
            // 设置就提醒为删除状态
            dbRemind.setOperationType(2);
            dbRemind.setVersion(version + 1);
            dbRemind.setUpdateTime(currDate);
            numChanged += remindDao.update(dbRemind);
        }

        if (remind != null) {
            remind.setUpdateTime(currDate);
            remind.setVersion(version + 1);
            remind.setOperationType(1);
            // Every save clears lastRemindDate and stamps the reminder with version + 1 and
            // operation type 1 before it is inserted or updated by id.
            remind.setLastRemindDate(null);
            numChanged += remindDao.createOrUpdate(remind).getNumLinesChanged();
        }
        loan.setWriteDate(currDate);
        loan.setIversion(version + 1);
        loan.setOperatorType(1);
        // createOrUpdate inserts the loan when its id is new and updates it otherwise. Its
        // changed-line count is added to the total.
        numChanged += loanDao.createOrUpdate(loan).getNumLinesChanged();

        // 房贷本身也属于资金账户，因此在这边处理掉
        FundAccount account = fundAccountDao.queryForId(fundAccount.getFundId());
        // An existing account keeps its display order. A new one goes after the user's highest
        // iorder: with orders 0 to 4 stored, max is 4 and the new account gets 5.
        if (account != null) {// 编辑更新的话
            fundAccount.setOrder(account.getOrder());
        } else {// 非编辑插入的话
            long maxOrder = fundAccountDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", loan.getUserid());
            fundAccount.setOrder((int) (maxOrder + 1L));
        }
        // The operation type depends on the caller: 1 from the balance-only path and 0 from the
        // full save.
        fundAccount.setOperationType(balanceOnly ? 1 : 0);
        fundAccount.setVersion(version + 1);
        fundAccount.setUpdateTime(currDate);
        numChanged += fundAccountDao.createOrUpdate(fundAccount).getNumLinesChanged();

        return numChanged;
    }

    private int createAdjustmentCharge(Context context, HouseLoan loan, Long version, double balance) throws SQLException {
        // Reads the account's current balance and records the gap to the requested balance as a
        // charge. For example, a target of 1000 against a balance of 1200 gives diff -200, bill
        // "2" and money 200, while a target of 1500 gives diff 300 and bill "1".
        double realBalance = DataManager.getInstance().getFundAccountService()
                .getFundBalance(context, loan.getUserid(), loan.getFundAccount().getFundId())
                .blockingGet();
        double diff = balance - realBalance;
        // An exact match creates no charge and adds 0 to the caller's count.
        if (diff == 0) {
            return 0;
        }
        FundAccount fundAccount = loan.getFundAccount();
        Date currDate = new Date();
        String billId = diff >= 0 ? "1" : "2";
        // Each adjustment gets a fresh random id, so every call that finds a gap adds a new charge
        // rather than replacing an earlier one.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setBillId(billId);
        charge.setOperationType(1);
        charge.setVersion(version + 1);
        charge.setUserId(fundAccount.getUserId());
        charge.setDate(currDate);
        charge.setFundAccount(fundAccount);
        charge.setMoney(Math.abs(diff));
        charge.setUpdateTime(currDate);
        charge.setDetailTime(DateUtils.format(currDate, "HH:mm"));
        charge.setClientAddDate(currDate);

        return DBHelper.getInstance(context)
                .getUserChargeDao()
                .create(charge);
    }

    @Override
    public Single<Integer> deleteHouseLoan(final Context context, final HouseLoan loan) {
        // A null loan short-circuits to 0 without reading the version or touching the database.
        if (loan == null) {
            return Single.just(0);
        }
        final Context appContext = context.getApplicationContext();
        // Deletion is soft: the loan, fund account, reminder, repayments, regular-entry configs
        // and related charges are all marked with operatortype 2 and version + 1 in one
        // transaction under the write lock.
        return versionProvider.getVersion(appContext, loan.getUserid()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int numLines = 0;
                            Date currentDate = new Date();

                            Remind remind = loan.getRemind();
                            if (remind != null) {
                                remind.setOperationType(2);
                                remind.setUpdateTime(currentDate);
                                remind.setVersion(version + 1);
                            }

                            // The fund account is reloaded by id so that the stored row is the one
                            // marked deleted; its user id and fund id also key the charge update
                            // further down.
                            FundAccount fundAccount = dbHelper.getFundAccountDao().queryForId(loan.getFundAccount().getFundId());
                            fundAccount.setOperationType(2);
                            fundAccount.setUpdateTime(currentDate);
                            fundAccount.setVersion(version + 1);

                            loan.setOperatorType(2);
                            loan.setWriteDate(currentDate);
                            loan.setIversion(version + 1);

                            // 先删除所有的还款记录
                            UpdateBuilder<HouseLoanRepayment, String> repayBuilder = dbHelper.getHouseLoanRepaymentDao().updateBuilder();
                            // Repayments are keyed by houseloanid, which holds the loan's fund id,
                            // so every repayment of this loan is marked, including those already
                            // marked.
                            repayBuilder.updateColumnValue("operatortype", 2)
                                    .updateColumnValue("cwritedate", currentDate)
                                    .updateColumnValue("iversion", version + 1)
                                    .where()
                                    .eq("houseloanid", loan.getFundAccount().getFundId());
                            numLines += repayBuilder.update();

                            if (remind != null) {
                                numLines += dbHelper.getRemindDao().update(remind);
                            }

                            numLines += dbHelper.getFundAccountDao().update(fundAccount);
                            numLines += dbHelper.getHouseLoanDao().update(loan);

                            // 把定期记账的配置也删除
                            UpdateBuilder<AutoConfig, String> updateBuilder = dbHelper.getAutoConfigDao().
                                    updateBuilder();
                            updateBuilder.updateColumnValue("operatortype", 2);
                            updateBuilder.updateColumnValue("iversion", version + 1);
                            updateBuilder.updateColumnValue("cwritedate", currentDate);

                            // Only AutoConfig rows for this fund that are not already deleted and
                            // whose istate is not 0 are marked, joined by and(3).
                            updateBuilder.where()
                                    .eq("ifunsid", fundAccount.getFundId())
                                    .ne("operatortype", 2)
                                    .ne("istate", 0)
                                    .and(3);
                            numLines += updateBuilder.update();

                            numLines += FundAccountSyncHelper.deleteRelatedRecords(dbHelper, version + 1, fundAccount);

                            // The fund account is recorded in the recycle bin after its related
                            // records have been marked.
                            RecycleBinManager.saveFundAccountRecycleBin(dbHelper, fundAccount);
                            String currDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                                    .format(currentDate);
                            // The charge update SQL comes from a string resource. Its arguments
                            // are bound in this order: new version, write date formatted
                            // yyyy-MM-dd HH:mm:ss.SSS, fund id, user id, so the placeholders in
                            // the resource must follow the same order.
                            String sql = appContext.getString(R.string.deleteFundAccountCharges);
                            numLines += dbHelper.getUserChargeDao().updateRaw(sql, String.valueOf(version + 1),
                                    currDateStr, fundAccount.getFundId(), fundAccount.getUserId());

                            return numLines;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Optional<HouseLoan>> getHouseLoanByRemind(final Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        // Among the loans that point at the reminder and are not marked deleted, returns the one
        // with the latest cwritedate, or an empty Optional when there is none.
        return Single.create(new SingleOnSubscribe<Optional<HouseLoan>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<HouseLoan>> emitter) throws Exception {
                HouseLoan houseLoan = DBHelper.getInstance(appContext).getHouseLoanDao().queryBuilder()
                        .orderBy("cwritedate", false)
                        .where()
                        .eq("remindid", remind.getRemindId())
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                emitter.onSuccess(Optional.ofNullable(houseLoan));
            }
        });
    }

    @Override
    public Single<Integer> settleDueRepayments(final Context context, final HouseLoan loan) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                if (loan.getOperatorType() == 2 || loan.getIsSettle() == 1) {
                    // 已被删除或已结清
                    emitter.onSuccess(0);
                } else {
                    // Finds the latest repayment day on or before today. With a repayment day of
                    // 15, today the 10th gives the 15th of last month, today the 20th gives the
                    // 15th of this month, and today the 15th gives today.
                    Calendar calendar = DateUtils.getCurrentCalendar();
                    if (calendar.get(Calendar.DAY_OF_MONTH) < loan.getRepaymentdate()) {
                        calendar.add(Calendar.MONTH, -1);
                    }
                    calendar.set(Calendar.DAY_OF_MONTH, loan.getRepaymentdate());
                    final String date = DateUtils.getDateFormat().format(calendar.getTime());

                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // Ascending repaymentnumber order is required, because settleRepayments reads
                    // the last element as the highest number it has paid. The filters keep
                    // repayments due by that date that are unpaid, not settled and not marked
                    // deleted.
                    final List<HouseLoanRepayment> repayments = dbHelper
                            .getHouseLoanRepaymentDao()
                            .queryBuilder()
                            .orderBy("repaymentnumber", true)
                            .where()
                            .le("repaymentdate", date)
                            .eq("issettle", 0)
                            .eq("houseloanid", loan.getFundAccount().getFundId())
                            .eq("paymentstatus", 0)
                            .ne("operatortype", 2)
                            .and(5)
                            .query();

                    // Nothing due means no version read, no transaction and a result of 0.
                    if (repayments.size() == 0) {
                        emitter.onSuccess(0);
                    } else if (dbHelper.getWritableDatabase().inTransaction()) {
                        // Run from the loan's save, whose transaction this joins: ORMLite 5.1 never
                        // commits a transaction once another is opened inside it (it counts a
                        // level for the inner one that it never gives back).
                        emitter.onSuccess(settleRepayments(repayments, loan, appContext, dbHelper));
                    } else {
                        // This path runs outside any open transaction, so it opens its own,
                        // letting all repayments and charges commit or roll back together. No
                        // write lock is taken here.
                        int n = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() { // 更新多个状态
                            @Override
                            public Integer call() throws Exception {
                                return settleRepayments(repayments, loan, appContext, dbHelper);
                            }
                        });
                        emitter.onSuccess(n);
                    }
                }
            }
        });
    }

    /**
     * The loan's repayments of one payment status (0 unpaid, 1 paid), the latest first.
     */
    @Override
    public Single<List<HouseLoanRepayment>> getHouseLoanRepayments(final Context context, final String houseLoanId, final int paymentStatus) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<HouseLoanRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<List<HouseLoanRepayment>> emitter) throws Exception {
                // Descending repaymentnumber puts the highest-numbered repayment first.
                emitter.onSuccess(DBHelper.getInstance(appContext).getHouseLoanRepaymentDao().queryBuilder()
                        .orderBy("repaymentnumber", false)
                        .where().eq("houseloanid", houseLoanId)
                        .eq("paymentstatus", paymentStatus)
                        .ne("operatortype", 2)
                        .and(3)
                        .query());
            }
        });
    }

    /**
     * Pays the loan off: the settle record (bill 33) of the given money on the loan's account, the
     * repayments still unpaid marked settled, and the loan marked settled.
     */
    @Override
    public Single<Integer> settleHouseLoan(final Context context, final FundAccount account, final String houseLoanId, final double money, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                emitter.onSuccess(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // The version is read inside the transaction, and all three writes share
                        // the incremented value. This method takes no write lock.
                        long newVersion = 1 + versionProvider.getVersionSync(appContext, account.getUserId());
                        Date currDate = new Date();
                        // The charge id is built from the loan id, so settling the same loan again
                        // rewrites that one record through createOrUpdate instead of adding a
                        // second.
                        UserCharge charge = new UserCharge(houseLoanId + "_houseloan");
                        charge.setType(11);
                        charge.setTypeId(houseLoanId);
                        charge.setMoney(money);
                        charge.setBillId("33");
                        charge.setDate(date);
                        charge.setFundAccount(account);
                        charge.setUserId(account.getUserId());
                        charge.setDetailTime(DateUtils.getTimeFormat().format(date));
                        charge.setClientAddDate(currDate);
                        charge.setUpdateTime(currDate);
                        charge.setVersion(newVersion);
                        charge.setOperationType(0);
                        int n = dbHelper.getUserChargeDao().createOrUpdate(charge).getNumLinesChanged();

                        UpdateBuilder<HouseLoanRepayment, String> repayments = dbHelper.getHouseLoanRepaymentDao().updateBuilder();
                        // The repayments still unpaid are flagged settled but keep paymentstatus
                        // 0, so getHouseLoanRepayments with status 0 still returns them.
                        repayments.updateColumnValue("issettle", 1)
                                .updateColumnValue("iversion", newVersion)
                                .updateColumnValue("cwritedate", currDate)
                                .updateColumnValue("operatortype", 1)
                                .where().eq("houseloanid", houseLoanId)
                                .eq("paymentstatus", 0)
                                .ne("operatortype", 2)
                                .and(3);
                        n += repayments.update();

                        // Loans are keyed by cfundid, so houseLoanId must be the loan's fund id.
                        UpdateBuilder<HouseLoan, String> loan = dbHelper.getHouseLoanDao().updateBuilder();
                        loan.updateColumnValue("issettle", 1)
                                .updateColumnValue("iversion", newVersion)
                                .updateColumnValue("cwritedate", currDate)
                                .updateColumnValue("operatortype", 1)
                                .where().eq("cfundid", houseLoanId);
                        n += loan.update();
                        return n;
                    }
                }));
            }
        });
    }

    /**
     * The list must be non-empty and sorted by ascending repaymentnumber; both callers meet this.
     * Each repayment is marked paid, and a charge with bill "32" is created or rewritten under the
     * repayment's own id, so running this again updates the same charges.
     */
    private int settleRepayments(List<HouseLoanRepayment> repayments, HouseLoan loan, Context appContext, DBHelper dbHelper) throws Exception {
        int n = 0;
        long newVersion = 1 + DataManager.getInstance().getVersionProvider().getVersionSync(appContext, loan.getUserid());
        Date currDate = new Date();

        Dao<HouseLoanRepayment, String> repayDao = dbHelper.getHouseLoanRepaymentDao();
        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

        for (HouseLoanRepayment repayment : repayments) {
            repayment.setPaymentstatus(1);
            repayment.setOperatorType(1);
            repayment.setWriteDate(currDate);
            repayment.setIversion(newVersion);
            n += repayDao.update(repayment);

            // 生成交易记录
            UserCharge charge = new UserCharge(repayment.getCrepamentid());

            charge.setType(11);
            charge.setTypeId(loan.getFundAccount().getFundId());
            charge.setMoney(repayment.getPaymentmoney());
            charge.setBillId("32");
            // The charge date is the repayment's scheduled date parsed with the shared date
            // format, while the detail time is the current time of day.
            charge.setDate(DateUtils.getDateFormat().parse(repayment.getRepaymentdate()));
            charge.setFundAccount(loan.getFundAccount());

            charge.setUserId(loan.getUserid());
            charge.setDetailTime(DateUtils.getTimeFormat().format(currDate));
            charge.setClientAddDate(currDate);
            charge.setUpdateTime(currDate);
            charge.setVersion(newVersion);
            charge.setOperationType(1);

            n += chargeDao.createOrUpdate(charge).getNumLinesChanged();
        }

        // The last element has the highest number, so a match with the loan's total settles the
        // loan. For example, with 240 repayments and 238 to 240 due, the last is 240 and the loan
        // gets issettle 1.
        if (repayments.get(repayments.size() - 1).getRepaymentnumber() == loan.getLoannumber()) {// 最后一笔还款已生成
            UpdateBuilder<HouseLoan, String> updateBuilder = dbHelper.getHouseLoanDao().updateBuilder();
            updateBuilder.updateColumnValue("issettle", 1)
                    .updateColumnValue("iversion", newVersion)
                    .updateColumnValue("cwritedate", currDate)
                    .updateColumnValue("operatortype", 1)
                    .where()
                    .eq("cfundid", loan.getFundAccount().getFundId());

            n += updateBuilder.update();
        }

        return n;
    }
}
