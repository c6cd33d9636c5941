/*
 * Repairs the user bill type table. duplicateChargeFix deletes duplicate rows and rows with short
 * bill ids. losingUserBillTypeFix creates a row for each bill id that a resource query reports as
 * missing. It builds the row from the stored BillType when one exists. Otherwise it uses the
 * default types loaded through the bill type service for four-character ids, or a grey "未知"
 * placeholder for any other id.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户账单类别数据修复
 */
public class UserBillTypeFixer {

    public static void duplicateChargeFix(Context context) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<UserBillType, Long> billTypeDao = helper.getUserBillTypeDao();
            // For each (cuserid, cbooksid, cbillid) group, only the row with the highest rowid
            // survives.
            long count = billTypeDao.executeRaw("delete from bk_user_bill_type where rowid not in (select max(rowid) from bk_user_bill_type group by cuserid, cbooksid, cbillid)");
           // Removes rows whose bill id is under four characters and that carry a user or books
           // id. Rows where both are null are kept.
           count += billTypeDao.executeRaw("delete from bk_user_bill_type where length(cbillid) < 4 and  (cuserid is not null or cbooksid is not null)");
            if (count > 0) {
                Log.e("---", "delete duplicate UserBillType count " + count);
            }
        } catch (Exception e) {
            Log.e("---", "do duplicateChargeFix failed!", e);
        }
    }

    public static void losingUserBillTypeFix(Context context, String userId, long version) {
        String findLosingBillIdSql = context.getString(R.string.losingUserBillTypeFix);
        DBHelper helper = DBHelper.getInstance(context);
        try {
            GenericRawResults<String[]> rawResults = helper.getUserChargeDao().queryRaw
                    (findLosingBillIdSql, userId, userId);
            List<String[]> stringArray = rawResults.getResults();
            if (stringArray.size() == 0) {
                return;
            }

            Date nowDate = new Date();
            // Loaded only when a four-character id has no BillType, and then at most once per
            // call.
            Map<String, UserBillType> mapper = null;
            for (String[] items : stringArray) {
                String billId = items[0];
                String bookId = items[1];

                if (billId == null) {
                    continue;
                }

                BillType billType = helper.getBillTypeDao().queryForId(billId);

                UserBillType userBillType;
                if (billType != null) {
                    // Built through the older UserBill form, with this user, book and version. The
                    // fromOldUserBill result is used as is.
                    UserBill oldUserBill = new UserBill(billType,
                            userId, bookId, 1, nowDate, version, 1);
                    userBillType = UserBillType.fromOldUserBill(oldUserBill);
                } else {
                    userBillType = new UserBillType();
                    // A four-character id takes its default type. Ids with no default are skipped,
                    // and no row is created for them.
                    if (billId.length() == 4) {
                        if (mapper == null) {
                            mapper = getDefBillTypes(context);
                        }
                        userBillType = mapper.get(billId);
                        if (userBillType == null) {
                            continue;
                        }
                    } else {
                        userBillType.setType(1);
                        userBillType.setName("未知");
                        userBillType.setColor("#626262");
                        userBillType.setIcon("bt_others");
                    }
                    userBillType.setUserId(userId);
                    userBillType.setUpdateTime(nowDate);
                    userBillType.setVersion(version);
                    userBillType.setBooksId(bookId);
                    userBillType.setBillId(billId);
                }
                // Any exception, including a failed insert, ends the whole loop. The rows created
                // before it remain.
                helper.getUserBillTypeDao().create(userBillType);
            }
        } catch (Exception e) {
            Log.e("---", "losingUserBillTypeFix field!", e);
        }
    }

    private static Map<String, UserBillType> getDefBillTypes(Context context) {
        // The two loads use arguments 1 and then 0, flattened into one map keyed by bill id. An id
        // present in both ends up with the entry from the second load. blockingGet waits on the
        // calling thread.
        Map<Integer, Map<String, List<UserBillType>>> billTypeMap = DataManager.getInstance().getUserBillTypeService().loadBillTypeMap(context, 1).blockingGet();
        Map<String, UserBillType> mapper = new HashMap<>();
        for (Map<String, List<UserBillType>> maps : billTypeMap.values()) {
            for (List<UserBillType> userBillTypes : maps.values()) {
                for (UserBillType userBillType : userBillTypes) {
                    mapper.put(userBillType.getBillId(), userBillType);
                }
            }
        }
        billTypeMap = DataManager.getInstance().getUserBillTypeService().loadBillTypeMap(context, 0).blockingGet();
        for (Map<String, List<UserBillType>> maps : billTypeMap.values()) {
            for (List<UserBillType> userBillTypes : maps.values()) {
                for (UserBillType userBillType : userBillTypes) {
                    mapper.put(userBillType.getBillId(), userBillType);
                }
            }
        }
        return mapper;
    }
}
