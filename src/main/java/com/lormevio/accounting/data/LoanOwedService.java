package com.lormevio.accounting.data;

import java.util.Iterator;
import java.sql.SQLException;
import com.lormevio.accounting.db.RawSync;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Money lent out (type 0) and debts (type 1), with their records. Every change is a pair of
 * records sharing one serial ("serial_billId"), one on the loan's own account (thisFund) and its
 * partner on the account the money came from or went to; the bill ids pair as 3/4 (the loan
 * itself), 7/8 (more lent or owed, money received or repaid), the odd one of a pair going into an
 * account, the even one out of it. Interest is one record on the cash account: 5 received on a
 * loan, 6 paid on a debt. The loan keeps what is still outstanding in its money.
 */
public class LoanOwedService {

    /** Records of loans carry this charge type and the loan id as their cid. */
    public static final int CHARGE_TYPE_LOAN = 2;

    private final VersionProvider versionProvider;

    public LoanOwedService(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    private static boolean isLoan(LoanOwed loan) {
        return loan.getType() == 0;
    }

    public Single<Optional<LoanOwed>> getLoanOwedById(Context context, final String loanId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<LoanOwed>>() {
            @Override
            public Optional<LoanOwed> call() throws Exception {
                return Optional.ofNullable(DBHelper.getInstance(appContext).getLoanOwedDao().queryForId(loanId));
            }
        });
    }

    /** The user's loan that the reminder belongs to, if any. */
    public Single<Optional<LoanOwed>> getLoanOwedByRemindId(Context context, final String userId, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<LoanOwed>>() {
            @Override
            public Optional<LoanOwed> call() throws Exception {
                return Optional.ofNullable(DBHelper.getInstance(appContext).getLoanOwedDao().queryBuilder().where()
                        .eq("cuserid", userId).and().eq("cremindid", remindId).queryForFirst());
            }
        });
    }

    public Single<Optional<LoanOwed>> getLoanOwed(Context context, String loanId) {
        return getLoanOwedById(context, loanId);
    }

    /**
     * Loans of one kind account ("…5" lent, "…6" owed) that are open (tab 0) or settled (tab 1),
     * newest first, each with its image count, interest and bad debts.
     */
    public Single<List<LoanOwedItem>> getLoanOwedRecords(Context context, final String userId,
                                                          final String fundId, final int tab,
                                                          final int count, final int offset) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<LoanOwedItem>>() {
            @Override
            public List<LoanOwedItem> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<LoanOwed, String> builder = helper.getLoanOwedDao().queryBuilder();
                builder.where().eq("cuserid", userId).and().eq("cthefundid", fundId)
                        .and().eq("iend", tab == 0 ? 0 : 1).and().ne("operatortype", 2);
                builder.orderBy("cborrowdate", false).offset((long) offset).limit((long) count);
                List<LoanOwedItem> items = new ArrayList<>();
                for (LoanOwed loan : builder.query()) {
                    items.add(toItem(helper, loan));
                }
                return items;
            }
        });
    }

    private static LoanOwedItem toItem(DBHelper helper, LoanOwed loan) throws Exception {
        int images = (int) helper.getUserImagesDao().queryBuilder().where().eq("pid", loan.getLoanId())
                .and().ne("operatortype", 2).countOf();
        return new LoanOwedItem(loan, images, sumOf(helper, loan, "5", "6"), sumOf(helper, loan, "30", "31"));
    }

    private static double sumOf(DBHelper helper, LoanOwed loan, String... billIds) throws Exception {
        double sum = 0;
        for (UserCharge charge : helper.getUserChargeDao().queryBuilder().where().eq("cid", loan.getLoanId())
                .and().eq("ichargetype", CHARGE_TYPE_LOAN).and().in("ibillid", (Object[]) billIds)
                .and().ne("operatortype", 2).query()) {
            sum += charge.getMoney();
        }
        return sum;
    }

    /**
     * Totals of the kind account's loans: [0] money of the open ones, [1] of the settled ones,
     * [2]/[3] their interest, [4]/[5] their bad debts.
     */
    public Single<Double[]> getLoanOwedTotals(Context context, final String userId, final String fundId, String type) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Double[]>() {
            @Override
            public Double[] call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                List<LoanOwed> loans = helper.getLoanOwedDao().queryBuilder().where()
                        .eq("cuserid", userId).and().eq("cthefundid", fundId).and().ne("operatortype", 2).query();
                Double[] totals = {0d, 0d, 0d, 0d, 0d, 0d};
                for (LoanOwed loan : loans) {
                    LoanOwedItem item = toItem(helper, loan);
                    int i = loan.getIsEnd() == 0 ? 0 : 1;
                    totals[i] += loan.getLoanOwedMoney();
                    totals[i + 2] += item.getInterest();
                    totals[i + 4] += item.getBadDebts();
                }
                return totals;
            }
        });
    }

    private static Where<UserCharge, String> loanCharges(DBHelper helper, LoanOwed loan) throws Exception {
        return helper.getUserChargeDao().queryBuilder().orderBy("cbilldate", false).orderBy("cwritedate", false)
                .where().eq("cid", loan.getLoanId()).and().eq("ichargetype", CHARGE_TYPE_LOAN)
                .and().ne("operatortype", 2);
    }

    /**
     * The loan's own records (and its interest records), newest first.
     */
    public Single<List<UserCharge>> getChangeUcList(Context context, final String userId, final LoanOwed loan) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<UserCharge>>() {
            @Override
            public List<UserCharge> call() throws Exception {
                Where<UserCharge, String> where = loanCharges(DBHelper.getInstance(appContext), loan);
                where.and(where, where.eq("cuserid", userId), where.or(
                        where.eq("ifunsid", loan.getThisFund().getFundId()), where.in("ibillid", "5", "6")));
                return where.query();
            }
        });
    }

    /**
     * Every record of the loan on both sides, newest first.
     */
    public Single<List<UserCharge>> getLoanOwedCharges(Context context, final LoanOwed loan) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<UserCharge>>() {
            @Override
            public List<UserCharge> call() throws Exception {
                return loanCharges(DBHelper.getInstance(appContext), loan).query();
            }
        });
    }

    public Single<Optional<UserCharge>> getLatestCharge(Context context, final LoanOwed loan) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<UserCharge>>() {
            @Override
            public Optional<UserCharge> call() throws Exception {
                Where<UserCharge, String> where = loanCharges(DBHelper.getInstance(appContext), loan);
                where.and().eq("ifunsid", loan.getThisFund().getFundId()).and().notIn("ibillid", "3", "4");
                return Optional.ofNullable(where.queryForFirst());
            }
        });
    }


    private static UserCharge newCharge(LoanOwed loan, String serial, String billId, FundAccount account, double money,
                                        Date date, String memo, long version, Date now) {
        UserCharge charge = new UserCharge(serial + "_" + billId);
        charge.setUserId(loan.getUserId());
        charge.setBillId(billId);
        charge.setFundAccount(account);
        charge.setMoney(money);
        charge.setDate(date);
        charge.setMemo(memo);
        charge.setType(CHARGE_TYPE_LOAN);
        charge.setTypeId(loan.getLoanId());
        charge.setClientAddDate(now);
        charge.setUpdateTime(now);
        charge.setVersion(version);
        charge.setOperationType(0);
        return charge;
    }

    /**
     * Writes the pair of a change: own account and cash account, bill ids {@code ownBill} and its
     * partner.
     */
    private static int createPair(Dao<UserCharge, String> dao, LoanOwed loan, String ownBill, String otherBill,
                                  FundAccount account, double money, Date date, String memo, long version, Date now)
            throws Exception {
        String serial = UUID.randomUUID().toString();
        return dao.create(newCharge(loan, serial, ownBill, loan.getThisFund(), money, date, memo, version, now))
                + dao.create(newCharge(loan, serial, otherBill, account, money, date, memo, version, now));
    }

    private static void saveImages(DBHelper helper, LoanOwed loan, List<UserImages> images, long version, Date now)
            throws Exception {
        if (images == null) {
            return;
        }
        for (UserImages image : images) {
            image.setPid(loan.getLoanId());
            image.setUserId(loan.getUserId());
            image.setVersion(version);
            image.setWriteDate(now);
            helper.getUserImagesDao().createOrUpdate(image);
        }
    }

    /**
     * Stores a new loan (its outstanding money is what was lent or borrowed) with its first pair
     * of records and its images.
     */
    public Single<Integer> addLoanOwed(Context context, final LoanOwed loan, final List<UserImages> images) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                loan.setVersion(version);
                loan.setOperationType(0);
                int result = helper.getLoanOwedDao().create(loan);
                result += createPair(helper.getUserChargeDao(), loan, isLoan(loan) ? "3" : "4", isLoan(loan) ? "4" : "3",
                        loan.getTargetFund(), loan.getLoanOwedMoney(), loan.getLoanOwedDate(), loan.getMemo(), version, now);
                saveImages(helper, loan, images, version, now);
                return result;
            }
        });
    }

    /**
     * Stores the edited loan; {@code offset} is how much its first amount changed, which changes
     * its first records and what is outstanding alike.
     */
    public Single<Integer> modifyLoanOwed(Context context, final LoanOwed loan, final double offset,
                                          final List<UserImages> images) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                loan.setVersion(version);
                loan.setOperationType(1);
                int result = helper.getLoanOwedDao().update(loan);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                List<UserCharge> firsts = dao.queryBuilder().where().eq("cid", loan.getLoanId())
                        .and().eq("ichargetype", CHARGE_TYPE_LOAN).and().in("ibillid", "3", "4")
                        .and().ne("operatortype", 2).query();
                for (UserCharge charge : firsts) {
                    charge.setMoney(charge.getMoney() + offset);
                    charge.setDate(loan.getLoanOwedDate());
                    charge.setMemo(loan.getMemo());
                    boolean own = charge.getFundAccount().getFundId().equals(loan.getThisFund().getFundId());
                    if (!own) {
                        charge.setFundAccount(loan.getTargetFund());
                    }
                    charge.setVersion(version);
                    charge.setUpdateTime(now);
                    charge.setOperationType(1);
                    result += dao.update(charge);
                }
                saveImages(helper, loan, images, version, now);
                return result;
            }
        });
    }

    /**
     * Deletes the loan and all its records (they stay as deleted rows for sync).
     */
    public Single<Integer> deleteLoanOwed(Context context, final LoanOwed loan) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                loan.setVersion(version);
                loan.setOperationType(2);
                int result = helper.getLoanOwedDao().update(loan);
                for (UserCharge charge : loanCharges(helper, loan).query()) {
                    result += markDeleted(helper, charge, version, now);
                }
                return result;
            }
        });
    }

    private static int markDeleted(DBHelper helper, UserCharge charge, long version, Date now) throws Exception {
        charge.setOperationType(2);
        charge.setVersion(version);
        charge.setUpdateTime(now);
        return helper.getUserChargeDao().update(charge);
    }

    private static List<UserCharge> pairOf(DBHelper helper, UserCharge charge) throws Exception {
        String serial = charge.getChargeId().replaceAll("_[0-9]+$", "");
        return helper.getUserChargeDao().queryBuilder().where().like("ichargeid", serial + "_%")
                .and().eq("cid", charge.getTypeId()).and().ne("operatortype", 2).query();
    }

    /**
     * Money received back on a loan or repaid on a debt, into or out of {@code account}, with the
     * interest that came with it; what is outstanding goes down by {@code money}.
     */
    public Single<Integer> generateChangeCharge(Context context, final LoanOwed loan, final FundAccount account,
                                                final Date date, final double money, final double interest,
                                                final String memo) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                int result = 0;
                if (money > 0) {
                    result += createPair(dao, loan, isLoan(loan) ? "8" : "7", isLoan(loan) ? "7" : "8",
                            account, money, date, memo, version, now);
                }
                if (interest > 0) {
                    result += dao.create(newCharge(loan, UUID.randomUUID().toString(), isLoan(loan) ? "5" : "6",
                            account, interest, date, memo, version, now));
                }
                loan.setLoanOwedMoney(loan.getLoanOwedMoney() - money);
                loan.setVersion(version);
                loan.setOperationType(1);
                result += helper.getLoanOwedDao().update(loan);
                return result;
            }
        });
    }

    /**
     * Changes a receipt or repayment: the pair (or interest record) of {@code charge} takes the new
     * account, date, amount and memo, and what is outstanding follows the change of amount.
     */
    public Single<Integer> updateChangeCharge(Context context, final UserCharge charge, final FundAccount account,
                                              final Date date, final double money, final double interest,
                                              final String memo) {
        return versionProvider.write(context, charge.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                LoanOwed loan = helper.getLoanOwedDao().queryForId(charge.getTypeId());
                boolean interestRecord = "5".equals(charge.getBillId()) || "6".equals(charge.getBillId());
                int result = 0;
                double old = 0;
                for (UserCharge c : pairOf(helper, charge)) {
                    boolean own = c.getFundAccount().getFundId().equals(loan.getThisFund().getFundId());
                    if (own) {
                        old = c.getMoney();
                    } else {
                        c.setFundAccount(account);
                    }
                    c.setMoney(interestRecord ? interest : money);
                    c.setDate(date);
                    c.setMemo(memo);
                    c.setVersion(version);
                    c.setUpdateTime(now);
                    c.setOperationType(1);
                    result += helper.getUserChargeDao().update(c);
                }
                if (!interestRecord) {
                    loan.setLoanOwedMoney(loan.getLoanOwedMoney() + old - money);
                    loan.setVersion(version);
                    loan.setOperationType(1);
                    result += helper.getLoanOwedDao().update(loan);
                }
                return result;
            }
        });
    }

    /**
     * Deletes a receipt or repayment (or interest record); what was received back is outstanding
     * again.
     */
    public Single<Integer> deleteChangeCharge(Context context, UserCharge charge) {
        boolean interestRecord = "5".equals(charge.getBillId()) || "6".equals(charge.getBillId());
        return deleteLoanChange(context, charge, interestRecord ? 0 : 1);
    }

    /**
     * Deletes a change record of a loan with its pair; the amount on the loan's own account moves
     * what is outstanding by {@code sign} (1 back up, -1 down, 0 not at all).
     */
    private Single<Integer> deleteLoanChange(Context context, final UserCharge charge, final int sign) {
        return versionProvider.write(context, charge.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                LoanOwed loan = helper.getLoanOwedDao().queryForId(charge.getTypeId());
                int result = 0;
                double amount = 0;
                for (UserCharge c : pairOf(helper, charge)) {
                    if (c.getFundAccount().getFundId().equals(loan.getThisFund().getFundId())) {
                        amount = c.getMoney();
                    }
                    result += markDeleted(helper, c, version, now);
                }
                if (sign != 0) {
                    loan.setLoanOwedMoney(loan.getLoanOwedMoney() + sign * amount);
                    loan.setVersion(version);
                    loan.setOperationType(1);
                    result += helper.getLoanOwedDao().update(loan);
                }
                return result;
            }
        });
    }

    /**
     * More money lent out or borrowed on an open loan; what is outstanding goes up.
     */
    public Single<Integer> generateAdditionalLoanOwed(Context context, final LoanOwed loan, final FundAccount account,
                                                      final Date date, final double money, final String memo) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                int result = createPair(helper.getUserChargeDao(), loan, isLoan(loan) ? "7" : "8",
                        isLoan(loan) ? "8" : "7", account, money, date, memo, version, now);
                loan.setLoanOwedMoney(loan.getLoanOwedMoney() + money);
                loan.setVersion(version);
                loan.setOperationType(1);
                return result + helper.getLoanOwedDao().update(loan);
            }
        });
    }

    /**
     * Changes an additional amount. {@code kind} is kept for the callers' sake; it is always 0.
     */
    public Single<Integer> updateChangeLoanOwed(Context context, final UserCharge charge, final FundAccount account,
                                                final Date date, final double money, int kind, final String memo) {
        return versionProvider.write(context, charge.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                LoanOwed loan = helper.getLoanOwedDao().queryForId(charge.getTypeId());
                int result = 0;
                double old = 0;
                for (UserCharge c : pairOf(helper, charge)) {
                    if (c.getFundAccount().getFundId().equals(loan.getThisFund().getFundId())) {
                        old = c.getMoney();
                    } else {
                        c.setFundAccount(account);
                    }
                    c.setMoney(money);
                    c.setDate(date);
                    c.setMemo(memo);
                    c.setVersion(version);
                    c.setUpdateTime(now);
                    c.setOperationType(1);
                    result += helper.getUserChargeDao().update(c);
                }
                loan.setLoanOwedMoney(loan.getLoanOwedMoney() - old + money);
                loan.setVersion(version);
                loan.setOperationType(1);
                return result + helper.getLoanOwedDao().update(loan);
            }
        });
    }

    /**
     * Deletes an additional amount; what is outstanding goes down by it again.
     */
    public Single<Integer> deleteChangeLoanOwed(Context context, UserCharge charge) {
        return deleteLoanChange(context, charge, -1);
    }

    /**
     * Settles a loan: what is still outstanding is received or repaid through {@code account} on
     * {@code date} with the interest given, and the loan is marked ended. A settled loan keeps in
     * its money all that was lent or borrowed on it (the lists add its interest and bad debts).
     */
    public Single<Integer> endLoanOwed(Context context, final LoanOwed loan, final FundAccount account,
                                       final Date date, final double interest, final String memo) {
        return versionProvider.write(context, loan.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                int result = 0;
                double left = loan.getLoanOwedMoney();
                if (left > 0) {
                    result += createPair(dao, loan, isLoan(loan) ? "8" : "7", isLoan(loan) ? "7" : "8",
                            account, left, date, memo, version, now);
                }
                if (interest > 0) {
                    result += dao.create(newCharge(loan, UUID.randomUUID().toString(), isLoan(loan) ? "5" : "6",
                            account, interest, date, memo, version, now));
                }
                double principal = 0;
                for (UserCharge charge : dao.queryBuilder().where().eq("cid", loan.getLoanId())
                        .and().eq("ichargetype", CHARGE_TYPE_LOAN).and().eq("ifunsid", loan.getThisFund().getFundId())
                        .and().in("ibillid", isLoan(loan) ? "3" : "4", isLoan(loan) ? "7" : "8")
                        .and().ne("operatortype", 2).query()) {
                    principal += charge.getMoney();
                }
                loan.setLoanOwedMoney(principal);
                loan.setIsEnd(1);
                loan.setEndDate(date);
                loan.setETargetFund(account);
                loan.setVersion(version);
                loan.setOperationType(1);
                return result + helper.getLoanOwedDao().update(loan);
            }
        });
    }

    public List<LoanOwed.Raw> getRawLoanOwedsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, LoanOwed.Raw.class, userId, version);
    }

    public boolean mergeRawLoanOweds(Context context, Iterator<LoanOwed.Raw> rows, String userId, long localVersion, long serverVersion) {
        return RawSync.merge(context, LoanOwed.Raw.class, rows, userId, localVersion, serverVersion);
    }

    /**
     * Records of the user's deleted loans (all users' when userId is null) are deleted too.
     */
    public int fixLoanOwedCharges(Context context, String userId, long version) throws SQLException {
        return DBHelper.getInstance(context).getUserChargeDao().updateRaw("update bk_user_charge set operatortype = 2,"
                + " iversion = ?, cwritedate = ? where ichargetype = ? and operatortype != 2 and (? is null or cuserid = ?)"
                + " and cid in (select loanid from bk_loan where operatortype = 2)", String.valueOf(version),
                com.lormevio.accounting.util.DateUtils.getDateFormat().format(new Date()), String.valueOf(CHARGE_TYPE_LOAN),
                userId, userId);
    }

    public int deleteLoanOwedsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, LoanOwed.class, userId);
    }
}
