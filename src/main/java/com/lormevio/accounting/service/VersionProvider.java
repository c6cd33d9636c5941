package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The sync version of a user's data: the highest version recorded by a sync of that user, 0
 * before the first one. Rows written afterwards are stamped with this version plus one, so the
 * next sync sends exactly the rows above it.
 */
public class VersionProvider {

    public Single<Long> getVersion(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return getVersionSync(context, userId);
            }
        });
    }

    public long getVersionSync(Context context, String userId) {
        try {
            return DBHelper.getInstance(context).getSyncDao()
                    .queryRawValue("select ifnull(max(iversion), 0) from bk_sync_record where cuserid = ?", userId);
        } catch (SQLException e) {
            throw new IllegalStateException("read sync version failed", e);
        }
    }
}
