/*
 * Backfills the time columns of user charges. setupUserChargeClientDate copies the write time into
 * a missing add date. setupUserChargeDetailTime derives the detail time from the add date.
 * updateUserChargeDateTimeFields does both in that order for rows that are not operatortype 2. It
 * also stamps those rows with the current time, the version and operatortype 1.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

/**
 * UserCharge数据兼容升级助手
 */

public class UserChargeUpgrade {

    public static int setupUserChargeClientDate(DBHelper helper){
        // Only rows with a null clientadddate change. It returns the row count, or 0 on failure.
        String sql = "update bk_user_charge set clientadddate = cwritedate where clientadddate is null";
        int updated = 0;
        try {
            updated = helper.getUserChargeDao().updateRaw(sql);
        } catch (Exception e) {
            new Logger().log("setupUserChargeClientDate failed!",e);
        }
        return updated;
    }

    public static void setupUserChargeDetailTime(DBHelper helper){
        // Characters 12 to 16 of a "yyyy-MM-dd HH:mm..." string are "HH:mm". If clientadddate is
        // still null, the result is null.
        String sql = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5) where cdetaildate is null ";
        try {
            helper.getUserChargeDao().updateRaw(sql);
        } catch (SQLException e) {
            new Logger().log("setupUserChargeDetailTime failed!",e);
        }
    }

    public static int updateUserChargeDateTimeFields(Context context, long version){
        int updated = 0;
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<UserCharge,String> chargeDao = helper.getUserChargeDao();
            String nowDateStr = DateUtils.getDateFormat().format(new Date());
            // This runs first so the next statement can derive cdetaildate from the filled add
            // date. SQLite evaluates the SET values against the row before the update, so
            // clientadddate receives the old cwritedate before it is replaced.
            int clientDateUpdated = chargeDao.updateRaw("update bk_user_charge set clientadddate = cwritedate, " +
                    "cwritedate = ?, iversion = ?, operatortype = 1 where " +
                    "clientadddate is null and operatortype != 2",
                    nowDateStr,String.valueOf(version));
            // A row changed by both statements is counted twice. On failure the count stays 0 even
            // if the first statement succeeded.
            updated = chargeDao.updateRaw("update bk_user_charge set cdetaildate = " +
                    "substr(clientadddate, 12, 5), cwritedate = ?, iversion = ?, operatortype = " +
                    "1 where cdetaildate is null and operatortype != " +
                    "2",nowDateStr,String.valueOf(version)) + clientDateUpdated;
        }catch (Exception e){
            new Logger().log("updateUserChargeDateTimeFields failed!",e);
        }
        return updated;
    }
}
