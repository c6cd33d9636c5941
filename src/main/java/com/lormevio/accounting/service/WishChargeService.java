/*
 * Records money moved toward wishes and serves those records as sync rows. The sync calls delegate
 * to RawSync with the raw row type. saveMoney builds one new row and stamps it with the user's
 * next data version. It then reports the wish's new saved total through WishService's shared sum.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Wish;
import io.reactivex.Single;

/**
 * The money put into or taken out of wishes, as sync rows.
 */
public class WishChargeService {

    public List<WishCharge.Raw> getRawWishChargesSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, WishCharge.Raw.class, userId, version);
    }

    public boolean mergeRawWishCharges(Context context, Iterator<WishCharge.Raw> rows, String userId, long localVersion, long serverVersion) {
        return RawSync.merge(context, WishCharge.Raw.class, rows, userId, localVersion, serverVersion);
    }

    public int deleteWishChargesByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, WishCharge.class, userId);
    }

    /** Puts money toward a wish today (type 1); answers what is saved toward it now. */
    public Single<Double> saveMoney(final Context context, final Wish wish, final double money) {
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                WishCharge charge = new WishCharge();
                charge.setChargeId(UUID.randomUUID().toString());
                charge.setUserId(wish.getUserId());
                charge.setWish(wish);
                charge.setMoney(money);
                // WishService.savedMoney counts type 1 as money put in and type 2 as money taken
                // out.
                charge.setType(1);
                charge.setBillDate(new Date());
                charge.setWriteDate(new Date());
                charge.setOperationType(0);
                // Stamped with the later of now in ms and the user's highest local sync version,
                // plus one.
                charge.setVersion(DataManager.getInstance().getVersionProvider().getVersionSync(context, wish.getUserId()) + 1);
                // Only the insert holds the write lock; the total below is read after the lock is
                // released.
                helper.getWriteLock().lock();
                try {
                    helper.getWishChargerDao().create(charge);
                } finally {
                    helper.getWriteLock().unlock();
                }
                // The sum includes the row just created, so with 300 put in and 50 taken out
                // before, saving 100 answers 350.
                return WishService.savedMoney(helper, wish.getWishId());
            }
        });
    }
}
