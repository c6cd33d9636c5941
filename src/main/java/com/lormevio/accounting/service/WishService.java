/*
 * Keeps a user's wishes: creating one, listing them or fetching one with the amount saved toward
 * it. It also has the sync calls that pass the raw row type to RawSync. Every read that shows a
 * wish pairs it in a WishData with savedMoney, which sums the wish's charge rows in SQL.
 * WishChargeService calls the same helper after adding money, so both report totals the same way.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.Wish;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.WishCharge;
import com.j256.ormlite.dao.Dao;
import io.reactivex.Single;

/**
 * The saving goals (wishes) of a user, as sync rows.
 */
public class WishService {

    public List<Wish.Raw> getRawWishesSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, Wish.Raw.class, userId, version);
    }

    public boolean mergeRawWishes(Context context, Iterator<Wish.Raw> rows, String userId, long localVersion, long serverVersion) {
        return RawSync.merge(context, Wish.Raw.class, rows, userId, localVersion, serverVersion);
    }

    /**
     * Deletes by the entity class, while the read and merge above use the raw row class.
     */
    public int deleteWishesByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, Wish.class, userId);
    }

    /** Creates a wish of this user: a name and the amount to save, started today. */
    public Single<Wish> addWish(final Context context, final String userId, final String name, final double money) {
        return Single.fromCallable(new Callable<Wish>() {
            @Override
            public Wish call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                Wish wish = new Wish();
                // A random UUID becomes the wish's id, so no lookup is needed before the insert.
                wish.setWishId(UUID.randomUUID().toString());
                wish.setUserId(userId);
                wish.setWishName(name);
                wish.setWishMoney(money);
                wish.setStartDate(new Date());
                wish.setWriteDate(new Date());
                // Operation type 0 marks a new row; the list below skips type 2, which marks
                // deleted rows.
                wish.setOperationType(0);
                // Versioned as the later of now in ms and the user's highest local sync version,
                // plus one.
                wish.setVersion(DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1);
                helper.getWriteLock().lock();
                try {
                    helper.getWishDao().create(wish);
                } finally {
                    helper.getWriteLock().unlock();
                }
                // Returns the same object that was inserted, now carrying its id and version.
                return wish;
            }
        });
    }

    /** The user's wishes that are not deleted, oldest first, each with what was saved toward it. */
    public Single<List<WishData>> getWishDatas(final Context context, final String userId) {
        return Single.fromCallable(new Callable<List<WishData>>() {
            @Override
            public List<WishData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                List<Wish> wishes = helper.getWishDao().queryBuilder().orderBy("cwritedate", true)
                        .where().eq("cuserid", userId).and().ne("operatortype", 2).query();
                List<WishData> list = new ArrayList<>();
                for (Wish wish : wishes) {
                    // Each wish costs one more sum query here, so n wishes take n+1 queries.
                    list.add(new WishData(wish, savedMoney(helper, wish.getWishId())));
                }
                return list;
            }
        });
    }

    /** One wish with what was saved toward it. */
    public Single<WishData> getWishData(final Context context, final String wishId) {
        return Single.fromCallable(new Callable<WishData>() {
            @Override
            public WishData call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                Wish wish = helper.getWishDao().queryForId(wishId);
                return new WishData(wish, savedMoney(helper, wishId));
            }
        });
    }

    /** The wish the reminder belongs to, with what was saved toward it. */
    public Single<WishData> getWishDataByRemindId(final Context context, final String remindId) {
        return Single.fromCallable(new Callable<WishData>() {
            @Override
            public WishData call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                // Takes the first match on the remindid column.
                Wish wish = helper.getWishDao().queryBuilder().where().eq("remindid", remindId).queryForFirst();
                return new WishData(wish, savedMoney(helper, wish.getWishId()));
            }
        });
    }

    /** Money put in (type 1) less money taken out (type 2), over the wish's rows not deleted. */
    static double savedMoney(DBHelper helper, String wishId) throws java.sql.SQLException {
        Dao<WishCharge, String> dao = helper.getWishChargerDao();
        // Each row adds money when itype is 1, subtracts it when itype is 2, and adds nothing for
        // any other type. Rows with operation type 2 are skipped, and ifnull makes a wish with no
        // rows sum to 0. Example: 500 in, 120 out and a deleted 80 in give 380.
        String sum = dao.queryRaw("select ifnull(sum(case itype when 1 then money when 2 then -money else 0 end), 0)"
                + " from bk_wish_charge where wishid = ? and operatortype != 2", wishId).getFirstResult()[0];
        // The raw query returns the sum as text, so it is parsed back to a double.
        return Double.parseDouble(sum);
    }
}
