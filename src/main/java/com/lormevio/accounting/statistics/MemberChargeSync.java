/*
 * Reads and merges the per-member rows of charges (MemberCharge) for sync. queryMemberChargesSince
 * first removes duplicate charge-and-member pairs, then returns the given user's rows whose
 * version is above a given value. mergeMemberCharges applies incoming rows in one transaction
 * while holding the database write lock. It decides whole charges at a time by comparing write
 * times. deleteMemberChargesByUser removes the rows of the members that belong to a user.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.service.MemberChargeStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MemberChargeSync implements MemberChargeStore {

    Logger logger = new Logger();
    VersionProvider versionProvider;

    public MemberChargeSync(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public List<MemberCharge.Raw> queryMemberChargesSince(Context context, String userId, long iversion) throws SQLException {

        DBHelper dbHelper = DBHelper.getInstance(context);

        //删除重复的成员记账记录
        int deleted = dbHelper.getMemberChargeDao().executeRaw("DELETE FROM bk_member_charge"
                + " WHERE rowid NOT IN (SELECT rowid FROM bk_member_charge GROUP BY ichargeid, cmemberid)");
        if (deleted > 0) {
            Log.e("---", "delete duplicat member charge count " + deleted);
        }

        QueryBuilder chargeQuery = dbHelper.getRawDao(UserCharge.Raw.class).queryBuilder();
        QueryBuilder query = dbHelper.getRawDao(MemberCharge.Raw.class).queryBuilder();
        chargeQuery.where().eq("cuserid", userId);
        // The join limits results to member rows whose charge belongs to userId, and isNotNull
        // drops rows that have no charge id.
        query.join("ichargeid", "ichargeid", chargeQuery);
        query.where().gt("iversion", iversion).isNotNull("ichargeid").and(2);
        return query.query();
    }

    /**
     * Returns true when the transaction commits and false on SQLException. The write lock is
     * released in finally in both cases.
     */
    @Override
    public boolean mergeMemberCharges(final Context context, final Iterator<MemberCharge.Raw> charges, final String userId,
                                      final long serverVersion, final long baseVersion) {

        final Context appContext = context.getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    JZDao dao = dbHelper.getRawDao(MemberCharge.Raw.class);

                    UpdateBuilder updateBuilder = dao.updateBuilder();
                    // Local rows of the user's charges newer than the server's version get moved
                    // to baseVersion + 1. This keeps them above the base, so they are sent again
                    // on the next sync.
                    QueryBuilder userCharges = dbHelper.getRawDao(UserCharge.Raw.class).queryBuilder();
                    userCharges.selectColumns("ichargeid").where().eq("cuserid", userId);
                    updateBuilder.updateColumnValue("iversion", baseVersion + 1L);//更新冲突数据版本
                    updateBuilder.where().in("ichargeid", userCharges).and().gt("iversion", serverVersion);
                    updateBuilder.update();

                    // Prepared once and rebound for each charge id to read one local row's write
                    // date.
                    JZFastQuery query = (JZFastQuery) dao.fastQuery().selectColumns("ichargeid")
                            .selectColumns("cwritedate")
                            .where().eq("ichargeid", JZWhere.ARG).build();

                    DeleteBuilder deleteBuilder = dao.deleteBuilder();

                    Map<String, Boolean> memberCharges = new HashMap<>();

                    // Each charge is decided once. The first incoming row for a charge settles the
                    // choice, and later rows for that charge reuse it from the map. If the
                    // incoming updateTime compares greater, all local rows of that charge are
                    // deleted and every incoming row for it is inserted. If the times are equal or
                    // the local one is later, every incoming row for that charge is dropped. A
                    // charge with no local row is always inserted.
                    while (charges.hasNext()) {
                        MemberCharge.Raw charge = charges.next();
                        Boolean merge = memberCharges.get(charge.userCharge);
                        if (merge == null) {
                            MemberCharge.Raw memberCharge = (MemberCharge.Raw) query.bindArgs(charge.userCharge).queryForFirst();
                            if (memberCharge != null && memberCharge.userCharge != null) {
                                if (charge.updateTime.compareTo(memberCharge.updateTime) > 0) {
                                    merge = true;
                                    deleteBuilder.where().eq("ichargeid", charge.userCharge);
                                    deleteBuilder.delete();
                                } else {
                                    merge = false;
                                }
                            } else {
                                merge = true;
                            }
                            memberCharges.put(charge.userCharge, merge);
                        }
                        if (merge) {
                            dao.create(charge);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeMemberCharge failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Deletes the rows of every member whose cuserid is userId and returns the count from
     * executeRaw.
     */
    @Override
    public int deleteMemberChargesByUser(Context context, String userId) throws SQLException {
        return DBHelper.getInstance(context).getMemberChargeDao()
                .executeRaw("delete from bk_member_charge"
                        + " where cmemberid"
                        + " in (select cmemberid from bk_member where cuserid = ?);", userId);
    }
}
