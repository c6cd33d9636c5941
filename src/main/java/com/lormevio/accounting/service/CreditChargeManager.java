package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Reads the repayments and instalments of a credit card and the charges they made. A repayment's
 * type is "0" for a plain repayment, "1" for a bill instalment and "2" for a transaction
 * instalment; the charges it made keep its id as their related id (cid).
 */
public class CreditChargeManager {

    private static final String TYPE_REPAYMENT = "0";

    private final CreditRepaymentService repaymentService;

    public CreditChargeManager(CreditRepaymentService repaymentService) {
        this.repaymentService = repaymentService;
    }

    /**
     * All live repayments and instalments of the card for the given repayment month.
     */
    public Single<List<CreditRepayment>> getCreditRepayments(Context context, final String userId,
                                                             final String fundId, final Date month) {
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
                if (charge == null || charge.getTypeId() == null) {
                    return Collections.emptyList();
                }
                QueryBuilder<UserCharge, String> qb = helper.getUserChargeDao().queryBuilder();
                qb.where().eq("cuserid", userId).eq("cid", charge.getTypeId()).ne("operatortype", 2).and(3);
                return qb.query();
            }
        });
    }

    private List<CreditRepayment> queryMonth(Context context, String userId, String fundId, Date month,
                                             String type) throws Exception {
        QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder();
        if (type == null) {
            qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymentmonth", month)
                    .ne("operatortype", 2).and(4);
        } else {
            qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymentmonth", month)
                    .eq("crepaymenttype", type).ne("operatortype", 2).and(5);
        }
        return qb.query();
    }
}
