/*
 * Declares storage for the extra date records of fixed-income products, keyed by user and id, with
 * their sync rows.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Extra dates of fixed-income products, with the sync rows.
 */
public interface FixedFinanceExtraStore {

    Single<Integer> saveFfpExtra(Context context, FixedFinanceProductExtra extra, int operatorType);

    /**
     * Unlike getFfpExtra below, this returns a plain Date with no Single or Optional, so it runs
     * on the caller's thread and nothing wraps an absent result.
     */
    Date getFfpExtraStartDate(Context context, String userId, String id);

    Single<Optional<FixedFinanceProductExtra>> getFfpExtra(Context context, String userId, String id);

    List<FixedFinanceProductExtra.Raw> getFfpExtraSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeFfpExtraSyncData(Context context, Iterator<FixedFinanceProductExtra.Raw> newData, String userId, long oldVersion, long newVersion);

    int deleteUserFfpExtras(Context context, String userId) throws SQLException;
}
