/*
 * Builds the asset trend from the stored records. queryEarliestDate gives the first date a caller
 * can start from. queryFundRecords walks one period at a time from an aligned start up to the
 * earlier of end and today. For each period it asks FundAccountService.balanceOf for every live
 * account, adding positive balances to assets and negated negative ones to debt. periodStart
 * aligns the first period so weeks begin on Monday, months on the 1st and years on 1 January.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The asset trend worked out from the records: for each period what the user's accounts held
 * (their positive balances) and owed (their negative balances) at its end.
 */
public class FundRecordDao {

    /**
     * The date of the user's first live record, if any.
     */
    public Single<Optional<Date>> queryEarliestDate(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<Date>>() {
            @Override
            public Optional<Date> call() throws Exception {
                // Rows with operatortype 2 are left out. When none are left, min() yields a null
                // column, which becomes an empty Optional below.
                String[] row = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                        "select min(cbilldate) from bk_user_charge where cuserid = ? and operatortype != 2", userId)
                        .getFirstResult();
                return Optional.ofNullable(row == null || row[0] == null ? null : DateUtils.parseDate(row[0], "yyyy-MM-dd"));
            }
        });
    }

    /**
     * One record per period from {@code start} to {@code end}, newest first: cycle 1 days, 2 weeks
     * (Monday to Sunday), 3 months, 4 years. A period not over yet is counted up to today.
     */
    public Single<List<FundRecord>> queryFundRecords(Context context, final String userId, final Date start,
                                                     final Date end, final int cycle) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FundRecord>>() {
            @Override
            public List<FundRecord> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                List<FundAccount> accounts = helper.getFundAccountDao().queryBuilder().where()
                        .eq("cuserid", userId).and().ne("operatortype", 2).query();
                Calendar today = Calendar.getInstance();
                DateUtils.resetTime(today);
                Calendar last = Calendar.getInstance();
                last.setTime(end);
                DateUtils.resetTime(last);
                // Capping at today keeps future periods out. After this, last may be the same
                // object as today, which is never changed again.
                if (last.after(today)) {
                    last = today;
                }
                Calendar from = Calendar.getInstance();
                from.setTime(start);
                DateUtils.resetTime(from);
                // Only the first period is aligned. Each later one starts where the previous one
                // ended, so all of them stay aligned.
                periodStart(from, cycle);
                List<FundRecord> records = new ArrayList<>();
                while (!from.after(last)) {
                    // Calendar is mutable, so next, periodEnd and before are clones. Adding to a
                    // shared instance would also move from or next.
                    Calendar next = (Calendar) from.clone();
                    // Any cycle other than 1, 2 or 3 steps by a year. For example, a monthly
                    // period from 1 March gives next 1 April and periodEnd 31 March.
                    next.add(cycle == 1 ? Calendar.DAY_OF_MONTH : cycle == 2 ? Calendar.WEEK_OF_YEAR
                            : cycle == 3 ? Calendar.MONTH : Calendar.YEAR, 1);
                    Calendar periodEnd = (Calendar) next.clone();
                    periodEnd.add(Calendar.DAY_OF_MONTH, -1);
                    if (periodEnd.after(last)) {
                        periodEnd = last;
                    }
                    Calendar before = (Calendar) periodEnd.clone();
                    // Balances are asked for at the start of the day after periodEnd, not at
                    // periodEnd itself.
                    before.add(Calendar.DAY_OF_MONTH, 1);
                    double assets = 0;
                    double debt = 0;
                    for (FundAccount account : accounts) {
                        double balance = FundAccountService.balanceOf(helper, userId, account.getFundId(), before.getTime());
                        if (balance >= 0) {
                            assets += balance;
                        } else {
                            // A balance of -120 adds 120 to debt, so debt is never negative.
                            debt -= balance;
                        }
                    }
                    // Inserting at index 0 reverses the walk, so the list is newest first. A start
                    // after last gives an empty list.
                    records.add(0, new FundRecord(from.getTime(), periodEnd.getTime(), assets, debt));
                    from = next;
                }
                return records;
            }
        });
    }

    private static void periodStart(Calendar calendar, int cycle) {
        if (cycle == 2) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives the days since
            // Monday: Monday (2) gives 0, Sunday (1) gives 6 and Wednesday (4) gives 2.
            int fromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -fromMonday);
        } else if (cycle == 3) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (cycle == 4) {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
    }
}
