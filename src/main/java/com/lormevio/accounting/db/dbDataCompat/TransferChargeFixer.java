/*
 * Repairs one user's transfer charges, stamping each change with the given version.
 * fixTransferCharge runs its steps in a fixed order. It first moves fee charges to their correct
 * fund account. It then repeats fixErrTransferCharges until a pass changes nothing or the pass
 * limit is reached. It then retypes bill 3/4 charges from charge type 4 to 5. Last, it marks the
 * charges found by an irregular-data query with operatortype 2. The returned count covers every
 * step except that final marking.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 处理转账记录异常数据修复
 */
public class TransferChargeFixer {

    /**
     * Tolerance in milliseconds for matching the two halves of a transfer. The window runs 500 ms
     * either side of the charge's add time, 1000 ms in all.
     */
    private static final int ALLOW_UPDATE_TIME_ERROR = 500;

    public static int fixTransferCharge(Context context, String userId, long version) {
        DBHelper helper = DBHelper.getInstance(context);
        int fixedCount =
                fixTransferFeeFundCharges(helper, userId, version);
        // A pass that returns 0, including one that failed, ends the loop. After six passes that
        // each changed rows, loop reaches 6 > 5 and the loop stops, so at most six productive
        // passes run.
        int loop = 0;
        while (true) {
            int fixThisLoop = fixErrTransferCharges(helper, userId, version);
            if (fixThisLoop <= 0) {
                break;
            }
            fixedCount += fixThisLoop;
            loop += 1;
            if (loop > 5) {
                Log.e("---", "fixTransferCharge loop->" + loop);
                break;
            }
        }
        fixedCount += updateTransferChargeType(helper, userId, version);
        // Logged only in test builds.
        if (fixedCount > 0 && BuildFlags.testBuild) {
            Log.e("---", "fixTransferCharge count->" + fixedCount);
        }
        // 将未知借贷转账账单标记为删除
        String irregularSql = context.getString(R.string.fixUnknownLoanTransferData);
        try {
            // The query binds the user id twice. The DAO's raw row mapper turns each row into a
            // full UserCharge, so update() can write it back.
            List<UserCharge> irregularCharge = helper.getUserChargeDao().queryRaw(irregularSql,
                    helper.getUserChargeDao().getRawRowMapper(), userId, userId).getResults();
            long addTime = System.currentTimeMillis();
            int count = 0;
            int loopCount = 0;
            for (UserCharge charge : irregularCharge) {
                loopCount += 1;
                charge.setUpdateTime(new Date(addTime));
                charge.setVersion(version);
                charge.setOperationType(2);
                count += helper.getUserChargeDao().update(charge);
                // The time advances by 1 ms after every second charge. Charges 1 and 2 get t,
                // charges 3 and 4 get t+1, so consecutive pairs share a write time.
                addTime = loopCount % 2 == 0 ? addTime + 1 : addTime;
            }
            // The log is gated on fixedCount from the earlier steps, not on this step's count.
            if (fixedCount > 0 && BuildFlags.testBuild) {
                Log.e("=----", "delete unknown loanOwed transfer charge count " + count);
            }
        } catch (Exception e) {
            Log.e("=----", "fix unknown trans failed!", e);
        }

        return fixedCount;
    }

    /**
     * 修复异常的转账账单
     */
    private static int fixErrTransferCharges(DBHelper helper, String userId, long version) {
        // Checks each suspect transfer charge for a partner. With no partner it is marked
        // operatortype 2. If a partner is found, the two get a shared new cid, or their operation
        // types are reconciled. The result is the number of affected rows, or 0 on any exception.
        try {
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            String findErrTransCharge = JZApp.getAppContext().getString(R.string
                    .queryErrTransferCharges);
            // The user id is bound three times. Column 0 of each row is the charge id.
            List<String[]> results = chargeDao.queryRaw(findErrTransCharge, userId, userId,
                    userId).getResults();
            int affected = 0;
            if (results.size() == 0) {
                return affected;
            }
            Date baseDate = new Date();
            Calendar calendar = Calendar.getInstance();
            for (String[] result : results) {
                UserCharge charge = chargeDao.queryForId(result[0]);
                // Charges already at this version whose bill date is now or later are skipped.
                if (charge.getVersion() >= version && charge.getDate().getTime() >= baseDate.getTime()) {
                    continue;
                }
                // The window is centred on the client add date, or on the write time when the add
                // date is null.
                calendar.setTime(charge.getClientAddDate() == null ? charge.getUpdateTime() : charge.getClientAddDate());
                calendar.add(Calendar.MILLISECOND, -(ALLOW_UPDATE_TIME_ERROR));
                Date clientAddDateMin = calendar.getTime();
                calendar.add(Calendar.MILLISECOND, ALLOW_UPDATE_TIME_ERROR * 2);
                Date clientAddDateMax = calendar.getTime();

                // The partner is a different charge with the same money, user, charge type and
                // bill date, and the opposite bill id. A bill-3 charge looks for 4; any other bill
                // id looks for 3. It must also use another fund account and have an add time
                // inside the window: and(8) joins the eight clauses.
                UserCharge partner = chargeDao.queryBuilder().where().ne("ichargeid", charge.getChargeId()).eq("imoney", charge
                        .getMoney()).eq("cuserid", userId).eq("ichargetype", charge.getType()).eq("cbilldate", charge
                        .getDate()).eq("ibillid", "3".equals(charge.getBillId()) ? "4" : "3").ne("ifunsid", charge
                        .getFundAccount()).between("clientadddate", clientAddDateMin, clientAddDateMax).and(8)
                        .queryForFirst();
                // Write time is baseDate plus the rows affected so far, so later writes in this
                // pass get later times.
                calendar.setTime(baseDate);
                calendar.add(Calendar.MILLISECOND, affected);
                Date thisWriteDate = calendar.getTime();
                if (partner == null) {
                    charge.setOperationType(2);
                    charge.setVersion(version);
                    charge.setUpdateTime(thisWriteDate);
                    affected += chargeDao.update(charge);
                } else {
                    // When cids differ, or the charge has none, both halves get one fresh random
                    // UUID as cid and are rewritten as charge type 5 with operatortype 1.
                    if (charge.getTypeId() == null || !TextUtils.equals(charge.getTypeId(), partner.getTypeId())) {
                        String newId = UUID.randomUUID().toString();
                        affected += chargeDao.update(updateCharge(charge, version, thisWriteDate, newId));
                        affected += chargeDao.update(updateCharge(partner, version, thisWriteDate, newId));
                    } else {
                        // Only the operation type is reconciled, to the larger value: 1 and 2 both
                        // become 2. This branch stamps baseDate, not thisWriteDate.
                        if (charge.getOperationType() != partner.getOperationType()) {
                            charge.setOperationType(Math.max(charge.getOperationType(), partner.getOperationType()));
                            charge.setVersion(version);
                            charge.setUpdateTime(baseDate);
                            partner.setOperationType(charge.getOperationType());
                            partner.setVersion(version);
                            partner.setUpdateTime(charge.getUpdateTime());
                            affected += chargeDao.update(charge);
                            affected += chargeDao.update(partner);
                        }
                    }
                }
            }
            return affected;
        } catch (Exception e) {
            Log.e("---", "fixErrTransferCharges failed!", e);
        }
        return 0;
    }

    /**
     * Changes the given charge in place and returns the same object, ready for chargeDao.update.
     */
    private static UserCharge updateCharge(UserCharge charge, long version, Date thisWriteDate, String newId) {
        charge.setOperationType(1);
        charge.setVersion(version);
        charge.setUpdateTime(thisWriteDate);
        charge.setTypeId(newId);
        charge.setType(5);
        return charge;
    }

    /**
     * A single bulk UPDATE on bill 3/4 charges of this user with charge type 4 that are not
     * operatortype 2. It returns the row count, or 0 on failure.
     */
    private static int updateTransferChargeType(DBHelper helper, String userId, long version) {
        int updated = 0;
        try {
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            UpdateBuilder<UserCharge, String> updateBuilder = chargeDao.updateBuilder();
            updateBuilder.updateColumnValue("ichargetype", 5).updateColumnValue
                    ("iversion", version).updateColumnValue("cwritedate", new Date()).updateColumnValue
                    ("operatortype", 1);
            Where<UserCharge, String> where = updateBuilder.where();
            where.eq("ichargetype", 4).ne("operatortype", 2).in("ibillid", "3", "4")
                    .eq("cuserid", userId).and(4);
            updated = updateBuilder.update();
        } catch (Exception e) {
            Log.e("---", "updateTransferChargeType failed!", e);
        }
        return updated;
    }

    /**
     * Each result row is read as [0] = charge id, [1] = fund id to assign, [2] = cid. The first
     * statement moves that charge to the fund account. The second restamps every charge sharing
     * the cid, so the count includes the rows of both statements.
     */
    private static int fixTransferFeeFundCharges(DBHelper helper, String userId, long version) {
        try {
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            List<String[]> results = chargeDao.queryRaw(JZApp.getAppContext().getString(R.string
                    .fixTransferFeeFundCharges), userId, userId).getResults();
            int updated = 0;
            if (results == null || results.size() == 0) {
                return updated;
            }
            // Formatted once, so every row restamped in this call gets the same write-date text.
            String writeDate = DateUtils.getDateFormat().format(new Date());
            for (String[] result : results) {
                updated += chargeDao.updateRaw("update bk_user_charge set ifunsid = ? where ichargeid = ?",
                        result[1],
                        result[0]);
                updated += chargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion = ?, " +
                        "operatortype = ? where cid = ?", writeDate, String.valueOf(version), "1", result[2]);
            }
            // Logged in every build, unlike the summary log in fixTransferCharge.
            Log.e("---", "fixTransferFeeFundCharges count " + updated);
            return updated;
        } catch (Exception e) {
            Log.e("---", "fixTransferFeeFundCharges failed!", e);
        }
        return 0;
    }
}
