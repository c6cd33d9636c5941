/*
 * Repairs loan and debt charge data left by imported records. loanJMoneyReCalculate holds the
 * database write lock while it runs a reset statement and then a recalculation query. It writes
 * each returned amount into the matching LoanOwed row. upgradeLoanOwed runs upgradeUserLoanOwed
 * for one user, or for every user when none is given. That method finds each charge with a
 * 36-character id that belongs to a fund account with cparent 10 or 11. It then finds the partner
 * charge through billIdMapper, and a fund charge if there is one. changeLoChargeId gives all of
 * them one shared new id: the old rows get operatortype 2 and copies are inserted under the new
 * id.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * 处理借贷记录兼容导入数据的升级操作
 */
public class LoanOwedDataUpgrade {

    /**
     * 重新计算借贷关联金额
     */
    public static int loanJMoneyReCalculate(Context context, String userId, long version) {
        // Both SQL statements come from string resources. The reset takes three bound arguments in
        // this order: a write timestamp string, the version, and the user id.
        String deleteJoinCharge =
                context.getString(R.string.loanowed_charge_money_reset);
        String reCalJMoney = context.getString(R.string.loanowed_jmoney_recalculate);
        DBHelper helper = DBHelper.getInstance(context);
        // The write lock covers the reset and every LoanOwed update. The finally block releases
        // it, including on the early return for an empty result.
        Lock lock = helper.getWriteLock();
        lock.lock();
        int updateCharge = 0;
        try {
            // Millisecond-precision text, because the raw update binds every argument as a string.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            helper.getUserChargeDao().updateRaw(deleteJoinCharge, format.format(new Date()), String.valueOf(version),
                    userId);
            // The user id is bound four times. Each row is read as [0] = new jmoney, [1] = loanid.
            GenericRawResults<String[]> rawResults = helper.getUserChargeDao()
                    .queryRaw(reCalJMoney, userId, userId, userId, userId);
            List<String[]> results = rawResults.getResults();
            // No rows to recalculate leaves LoanOwed untouched and returns 0, but the reset above
            // has already run.
            if (results.size() == 0) {
                return updateCharge;
            }
            Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
            Date nowDate = new Date();
            for (String[] result : results) {
                // A null or non-numeric amount throws here. The catch below then makes the whole
                // call return 0.
                double jMoney = Double.parseDouble(result[0]);
                String loanId = result[1];
                // A fresh UpdateBuilder for each loan, so one loan's where clause never carries
                // over to the next.
                UpdateBuilder<LoanOwed, String> updateBuilder = loanOwedDao.updateBuilder();
                // Every loan updated in this call shares the same nowDate and version, and is
                // stamped with operatortype 1.
                updateBuilder.updateColumnValue("jmoney", jMoney).updateColumnValue
                        ("iversion", version).updateColumnValue("cwritedate", nowDate).updateColumnValue
                        ("operatortype", 1);
                Where<LoanOwed, String> updateWhere = updateBuilder.where();
                updateWhere.eq("loanid", loanId);
                // update() returns the number of affected rows, so the total counts rows, not
                // loans.
                updateCharge += updateBuilder.update();
            }
        } catch (Exception e) {
            Log.e("---", "loanJMoneyReCalculate failed!", e);
            return 0;
        } finally {
            lock.unlock();
        }
        return updateCharge;
    }

    /**
     * A null user means every stored user. If the user query fails, nothing is upgraded and 0 is
     * returned. Failures inside one user's upgrade are caught there and add 0.
     */
    public static int upgradeLoanOwed(Context context, @Nullable User user) {
        int count = 0;
        if (user == null) {
            List<User> users;
            try {
                users = DBHelper.getInstance(context).getUserDao().queryForAll();
            } catch (SQLException e) {
                Log.e("---", "query user failed!", e);
                return count;
            }

            for (User localUser : users) {
                count += upgradeUserLoanOwed(context, localUser);
            }
        } else {
            count += upgradeUserLoanOwed(context, user);
        }
        return count;
    }

    /**
     * The returned count is the number of rows touched, updates plus inserts. Any SQLException is
     * logged and gives 0.
     */
    private static int upgradeUserLoanOwed(Context context, User user) {
        Logger logger = new Logger("upgradeUserLoanOwed");
        DBHelper helper = DBHelper.getInstance(context);
        try {
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            QueryBuilder<FundAccount, String> fundQueryBuilder = helper.getFundAccountDao().queryBuilder();
            Where<FundAccount, String> fundWhere = fundQueryBuilder.where();
            // and(2) combines the last two clauses: cparent is 11 or 10, and the account belongs
            // to this user.
            fundWhere.in("cparent", 11, 10).eq("cuserid", user
                    .getUserId()).and(2);

            QueryBuilder<UserCharge, String> chargeQueryBuilder = chargeDao.queryBuilder();
            Where<UserCharge, String> chargeWhere = chargeQueryBuilder.where();
            // and(3) combines three filters: this user, a 36-character charge id, and not
            // operatortype 2, the value this code gives to superseded rows.
            chargeWhere.eq("cuserid", user.getUserId()).raw("length(ichargeid) = 36").ne("operatortype",
                    2).and(3);
            // The join keeps only charges whose fund account passes the fund filter above.
            chargeQueryBuilder.join(fundQueryBuilder);

            List<UserCharge> userCharges = chargeQueryBuilder.query();
            if (userCharges.size() == 0) {
                return 0;
            }

            int affected = 0;
            Date baseDate = new Date();
            // The version is read once. Every rewritten row in this pass gets maxVersion + 1.
            long maxVersion = DataManager.getInstance().getVersionProvider().getVersionSync(context, user.getUserId());
            Map<String, String> mapper = billIdMapper();

            // One builder is reused. Each call to where() starts a new clause set, so the two
            // lookups below don't accumulate conditions.
            QueryBuilder<UserCharge, String> pairQueryBuilder = chargeDao.queryBuilder();
            int idx = 0;

            for (UserCharge charge : userCharges) {
                // The partner has the mapped bill id, for example 3 for a charge with bill 4. It
                // must match on money, user, bill date, cid, charge type and write date: seven
                // clauses in all.
                UserCharge pairCharge = pairQueryBuilder.where().eq("ibillid", mapper.get(charge.getBillId()))
                        .eq("imoney", charge.getMoney())
                        .eq("cuserid", charge.getUserId()).eq("cbilldate", charge.getDate()).eq("cid",
                                charge.getTypeId()).eq("ichargetype", charge.getType())
                        .eq("cwritedate", charge.getUpdateTime()).and(7).queryForFirst();

                if (pairCharge == null) {
                    logger.log("can't find pair charge->" + charge);
                    continue;
                }

                // The optional fund-side charge has bill 5 or 6 and the partner's fund account. It
                // shares the charge's date, type and write date and is a different row from the
                // partner: eight clauses.
                UserCharge fundCharge = pairQueryBuilder.where().in("ibillid", "5", "6").eq("ifunsid", pairCharge
                        .getFundAccount().getFundId()).eq("cuserid", charge.getUserId()).eq("cbilldate", charge.getDate
                        ()).eq("cid", charge.getTypeId()).eq("ichargetype", charge.getType()).eq("cwritedate", charge.getUpdateTime())
                        .ne("ichargeid", pairCharge.getChargeId()).and(8).queryForFirst();

                String newUuid = findNewUUIDFromPairCharge(charge, pairCharge);

                // idx gives each group its own write time: the first group gets baseDate + 1 ms,
                // the second + 2 ms, and so on.
                Date newWriteDate = new Date(baseDate.getTime() + (++idx));
                // Each changeLoChargeId call returns 2. A pair adds 4, and 6 when a fund charge is
                // also found.
                affected += changeLoChargeId(chargeDao, charge, newUuid, maxVersion, newWriteDate);
                affected += changeLoChargeId(chargeDao, pairCharge, newUuid, maxVersion, newWriteDate);

                if (fundCharge != null) {
                    affected += changeLoChargeId(chargeDao, fundCharge, newUuid, maxVersion, newWriteDate);
                }

            }

            return affected;

        } catch (SQLException e) {
            logger.log("upgradeUserLoanOwed failed!", e);
        }
        return 0;
    }

    /**
     * A bill-9 charge keeps its own id, and a bill-10 charge takes its partner's id. Otherwise the
     * bill ids are compared as strings: charge "3" against partner "4" gives "3" < "4", so the
     * charge's id is used. A plain string compare would put "10" before "9", which the explicit
     * branches avoid.
     */
    private static String findNewUUIDFromPairCharge(UserCharge charge, UserCharge pairCharge) {
        String newUuid;
        if ("9".equals(charge.getBillId())) {
            newUuid = charge.getChargeId();
        } else if ("10".equals(charge.getBillId())) {
            newUuid = pairCharge.getChargeId();
        } else {
            newUuid = charge.getBillId().compareTo(pairCharge.getBillId()) < 0 ? charge.getChargeId() : pairCharge.getChargeId();
        }
        return newUuid;
    }

    /**
     * The clone is taken before the old row is changed, so the inserted copy keeps the original
     * write time and operation type. It gets only the new id and version. The method always
     * returns 2, whatever the DAO calls report.
     */
    private static int changeLoChargeId(Dao<UserCharge, String> chargeDao, UserCharge oldCharge, String newUuid,
                                        long maxVersion, Date newWriteDate) throws SQLException {
        UserCharge newCharge = oldCharge.clone();
        oldCharge.setOperationType(2);
        oldCharge.setVersion(maxVersion + 1);
        oldCharge.setUpdateTime(newWriteDate);
        chargeDao.update(oldCharge);
        // The new id is the shared id plus the old row's bill id, for example "X_4". Rows in one
        // group therefore get distinct ids when their bill ids differ.
        newCharge.setChargeId(newUuid + "_" + oldCharge.getBillId());
        newCharge.setVersion(maxVersion + 1);
        chargeDao.create(newCharge);
        return 2;
    }

    /**
     * A symmetric pairing in which each id maps to its partner and back: 3 and 4, 5 and 6, 7 and
     * 8, 9 and 10.
     */
    private static Map<String, String> billIdMapper() {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("3", "4");
        pairs.put("4", "3");
        pairs.put("5", "6");
        pairs.put("6", "5");
        pairs.put("7", "8");
        pairs.put("8", "7");
        pairs.put("9", "10");
        pairs.put("10", "9");
        return pairs;
    }
}
