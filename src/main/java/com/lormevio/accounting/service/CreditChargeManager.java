package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserChargeRelation;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Reads the repayments and instalments of a credit card and the charges they made. A repayment's
 * type is "0" for a plain repayment, "1" for a bill instalment and "2" for a transaction
 * instalment; the charges it made keep its id as their related id (cid) and charge type 3. A
 * repayment moves its money from the paying account (bill 4) into the card (bill 3); an instalment
 * books, on its apply day and each month after, one part of the principal (bill 11, or 35 for a
 * transaction instalment) and the fee of a period (its poundage; bill 12, or 36) on the card, and
 * links the records of a transaction instalment to it (relation type 1).
 */
public class CreditChargeManager {

    /**
     * This is the type of a plain repayment; instalments are "1" and "2".
     */
    private static final String TYPE_REPAYMENT = "0";

    private final CreditRepaymentService repaymentService;
    private final VersionProvider versionProvider;

    public CreditChargeManager(CreditRepaymentService repaymentService, VersionProvider versionProvider) {
        this.repaymentService = repaymentService;
        this.versionProvider = versionProvider;
    }

    /**
     * All live repayments and instalments of the card for the given repayment month.
     */
    public Single<List<CreditRepayment>> getCreditRepayments(Context context, final String userId,
                                                             final String fundId, final Date month) {
        // Only the application context is kept, so the work waiting for subscription does not hold
        // on to a shorter-lived context.
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                return queryMonth(appContext, userId, fundId, month, null);
            }
        });
    }

    /**
     * The plain repayments (type "0") of the card for the given repayment month.
     */
    public Single<List<CreditRepayment>> getRepayments(Context context, final String userId,
                                                       final String fundId, final Date month) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                return queryMonth(appContext, userId, fundId, month, TYPE_REPAYMENT);
            }
        });
    }

    /**
     * The first plain repayment of the card for the given repayment month, empty when none.
     */
    public Single<Optional<CreditRepayment>> getCreditRepayment(Context context, String userId,
                                                                String fundId, Date month) {
        return getRepayments(context, userId, fundId, month)
                .map(new io.reactivex.functions.Function<List<CreditRepayment>, Optional<CreditRepayment>>() {
                    @Override
                    public Optional<CreditRepayment> apply(List<CreditRepayment> repayments) {
                        // queryMonth sets no order, so with several repayments in the month, which
                        // one comes first is left to the database.
                        return repayments.isEmpty() ? Optional.<CreditRepayment>empty() : Optional.of(repayments.get(0));
                    }
                });
    }

    /**
     * The repayment the given charge was made for.
     */
    public Single<Optional<CreditRepayment>> queryRepayment(Context context, String chargeId) {
        return repaymentService.getRepaymentByChargeId(context, chargeId);
    }

    /**
     * The live charges of the user made by the same repayment as the given charge (the charge
     * itself included); empty when the charge is gone or belongs to no repayment.
     */
    public Single<List<UserCharge>> queryCharges(Context context, final String userId, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<UserCharge>>() {
            @Override
            public List<UserCharge> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                UserCharge charge = helper.getUserChargeDao().queryForId(chargeId);
                // A charge with no related id was not made by a repayment, so there is nothing to
                // group.
                if (charge == null || charge.getTypeId() == null) {
                    return Collections.emptyList();
                }
                QueryBuilder<UserCharge, String> qb = helper.getUserChargeDao().queryBuilder();
                // and(3) joins the three clauses before it and must match their count. The cid
                // match also brings back the given charge itself.
                qb.where().eq("cuserid", userId).eq("cid", charge.getTypeId()).ne("operatortype", 2).and(3);
                return qb.query();
            }
        });
    }

    /**
     * Saves a new plain repayment of the card from the paying account on the given day, with its two
     * records. Answers the rows written.
     */
    public Single<Integer> saveRepayment(Context context, final CreditRepayment repayment, final FundAccount from,
                                         final FundAccount card, final Date date) {
        // All rows written in one call get the same version and time from the provider.
        return versionProvider.write(context, repayment.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                // The apply date is set before saving so the repayment matches its two records.
                repayment.setApplyDate(date);
                int rows = saveRow(helper.getCreditRepaymentDao(), repayment, version, now);
                // Both records carry the full amount: bill 3 on the card and bill 4 on the paying
                // account. The answer is normally 3, one per row written.
                rows += helper.getUserChargeDao().create(newCharge(repayment, card, "3", repayment.getRepaymentMoney(), date, version, now));
                return rows + helper.getUserChargeDao().create(newCharge(repayment, from, "4", repayment.getRepaymentMoney(), date, version, now));
            }
        });
    }

    /**
     * Stores the edited repayment and its two records (edit), or deletes all three (not edit).
     */
    public Single<Integer> modifyOrDelete(Context context, final CreditRepayment repayment, final UserCharge repayCharge,
                                          final UserCharge creditCharge, final boolean edit) {
        return versionProvider.write(context, repayment.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                if (edit) {
                    // On edit, the apply date follows the card record's date, which the caller may
                    // have changed.
                    repayment.setApplyDate(creditCharge.getDate());
                } else {
                    // Deleting only marks rows with operation type 2; every query here skips such
                    // rows.
                    repayment.setOperationType(2);
                }
                int rows = saveRow(helper.getCreditRepaymentDao(), repayment, version, now);
                for (UserCharge charge : new UserCharge[]{repayCharge, creditCharge}) {
                    // Both records are stored as given; only the operation type, version and time
                    // are set here.
                    charge.setOperationType(edit ? 1 : 2);
                    charge.setVersion(version);
                    charge.setUpdateTime(now);
                    rows += helper.getUserChargeDao().update(charge);
                }
                return rows;
            }
        });
    }

    /**
     * Saves a new instalment with its monthly records; the given records (a transaction
     * instalment) are linked to it.
     */
    public Single<Integer> addCreditRepayment(Context context, final CreditRepayment repayment, final List<InstallmentCharge> charges) {
        return versionProvider.write(context, repayment.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                return saveRow(helper.getCreditRepaymentDao(), repayment, version, now)
                        + addInstalments(helper, repayment, charges, version, now);
            }
        });
    }

    /**
     * Deletes the instalment's records and links; then stores the edited instalment with new
     * records (modify) or deletes it.
     */
    public Single<Integer> modifyOrDeleteCreditRepayment(Context context, final CreditRepayment repayment,
                                                         final List<InstallmentCharge> charges, final boolean modify) {
        return versionProvider.write(context, repayment.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                // Old records and links are marked deleted before new ones are written. In the
                // other order, this sweep would also catch the new records, since they carry the
                // same related id and charge type 3.
                int rows = 0;
                for (UserCharge charge : helper.getUserChargeDao().queryBuilder().where()
                        .eq("cid", repayment.getRepaymentId()).and().eq("ichargetype", 3).and().ne("operatortype", 2).query()) {
                    charge.setOperationType(2);
                    charge.setVersion(version);
                    charge.setUpdateTime(now);
                    rows += helper.getUserChargeDao().update(charge);
                }
                // Every live link to the instalment is removed, whatever its type.
                for (UserChargeRelation relation : helper.getUserChargeRelationDao().queryBuilder().where()
                        .eq("foreignid", repayment.getRepaymentId()).and().ne("operatortype", 2).query()) {
                    relation.setOperationType(2);
                    relation.setVersion(version);
                    relation.setUpdateTime(now);
                    rows += helper.getUserChargeRelationDao().update(relation);
                }
                if (!modify) {
                    repayment.setOperationType(2);
                }
                rows += saveRow(helper.getCreditRepaymentDao(), repayment, version, now);
                // The count includes the marked records and links as well as the new ones.
                return modify ? rows + addInstalments(helper, repayment, charges, version, now) : rows;
            }
        });
    }

    private int addInstalments(DBHelper helper, CreditRepayment repayment, List<InstallmentCharge> charges,
                               long version, Date now) throws Exception {
        // Type "2" books bills 35 and 36; any other type books 11 and 12.
        boolean ofCharges = "2".equals(repayment.getRepaymentType());
        FundAccount card = helper.getFundAccountDao().queryForId(repayment.getCardId());
        // A count of 0 or less still books one part, which also keeps the division from dividing
        // by zero.
        int count = Math.max(1, repayment.getInstalmentCount());
        double principal = AppUtils.round2(repayment.getRepaymentMoney() / count);
        int rows = 0;
        Calendar day = Calendar.getInstance();
        day.setTime(repayment.getApplyDate());
        for (int i = 0; i < count; i++) {
            // The last part takes what rounding left over, so the parts add up to the whole.
            boolean last = i == count - 1;
            // With 100 over 3 parts, the first two are 33.33 and the last is 100 - 66.66 = 33.34.
            double part = last ? AppUtils.round2(repayment.getRepaymentMoney() - principal * (count - 1)) : principal;
            rows += helper.getUserChargeDao().create(newCharge(repayment, card, ofCharges ? "35" : "11", part, day.getTime(), version, now));
            // The full poundage is booked in every period. Nothing is booked for it when it is
            // zero or less.
            if (repayment.getPoundage() > 0) {
                rows += helper.getUserChargeDao().create(newCharge(repayment, card, ofCharges ? "36" : "12",
                        repayment.getPoundage(), day.getTime(), version, now));
            }
            // The running date moves, not the apply day. Once a part is clamped to a shorter
            // month's last day, later parts keep that day: starting from the 31st, every part
            // after February falls on the 28th or 29th.
            day.add(Calendar.MONTH, 1);
        }
        // A bill instalment passes no records. Each given record gets one live link of type 1, the
        // kind the main list counts as an instalment.
        if (charges != null) {
            for (InstallmentCharge charge : charges) {
                UserChargeRelation relation = new UserChargeRelation();
                relation.setRelationId(UUID.randomUUID().toString());
                relation.setUserId(repayment.getUserId());
                relation.setChargeId(charge.getChargeId());
                relation.setForeignId(repayment.getRepaymentId());
                relation.setType(1);
                relation.setVersion(version);
                relation.setUpdateTime(now);
                rows += helper.getUserChargeRelationDao().create(relation);
            }
        }
        return rows;
    }

    private static int saveRow(com.j256.ormlite.dao.Dao<CreditRepayment, String> dao, CreditRepayment repayment,
                               long version, Date now) throws Exception {
        repayment.setVersion(version);
        repayment.setUpdateTime(now);
        // createOrUpdate inserts or updates by id, so the same call serves new and edited
        // repayments; it normally reports 1.
        return dao.createOrUpdate(repayment).getNumLinesChanged();
    }

    private static UserCharge newCharge(CreditRepayment repayment, FundAccount account, String billId, double money,
                                        Date date, long version, Date now) {
        // Each record gets a fresh random id.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(repayment.getUserId());
        charge.setFundAccount(account);
        charge.setBillId(billId);
        charge.setMoney(money);
        charge.setDate(date);
        // The detail time is the time of writing, not of the bill date.
        charge.setDetailTime(DateUtils.getTimeFormat().format(now));
        charge.setMemo(repayment.getMemo());
        // Charge type 3 and the repayment's id as related id are what queryCharges and the
        // instalment sweep use to find these records.
        charge.setType(3);
        charge.setTypeId(repayment.getRepaymentId());
        charge.setClientAddDate(now);
        charge.setUpdateTime(now);
        charge.setVersion(version);
        return charge;
    }


    private List<CreditRepayment> queryMonth(Context context, String userId, String fundId, Date month,
                                             String type) throws Exception {
        QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder();
        if (type == null) {
            // and(4) and and(5) must equal the number of clauses before them, so adding a filter
            // means raising the count. The month is matched for equality, so it must be the exact
            // stored value.
            qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymentmonth", month)
                    .ne("operatortype", 2).and(4);
        } else {
            qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymentmonth", month)
                    .eq("crepaymenttype", type).ne("operatortype", 2).and(5);
        }
        return qb.query();
    }
}
