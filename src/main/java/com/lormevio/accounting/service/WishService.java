package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.Wish;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The saving goals (wishes) of a user, as sync rows.
 */
public class WishService {

    public List<Wish.Raw> getRawWishesSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, Wish.Raw.class, userId, version);
    }

    public boolean mergeRawWishes(Context context, Iterator<Wish.Raw> rows, long localVersion, long serverVersion) {
        return RawSync.merge(context, Wish.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteWishesByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, Wish.class, userId);
    }
}
