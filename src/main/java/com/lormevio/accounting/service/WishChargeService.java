package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The money put into or taken out of wishes, as sync rows.
 */
public class WishChargeService {

    public List<WishCharge.Raw> getRawWishChargesSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, WishCharge.Raw.class, userId, version);
    }

    public boolean mergeRawWishCharges(Context context, Iterator<WishCharge.Raw> rows, long localVersion, long serverVersion) {
        return RawSync.merge(context, WishCharge.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteWishChargesByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, WishCharge.class, userId);
    }
}
