/*
 * Declares the calls on the credit settings attached to accounts. Lookups by fund id or by
 * reminder emit an Optional that may be empty. Save and delete return Singles, while the sync
 * calls are blocking.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Credit settings of credit-type accounts, with the sync rows.
 */
public interface CreditRepository {

    /**
     * The listing and the per-user delete take a User object rather than a user id string.
     */
    List<CreditExtra.Raw> listChangedCreditExtras(Context context, User user, long version) throws SQLException;

    boolean mergeCreditExtras(Context context, Iterator<CreditExtra.Raw> iterator, String userId, long version, long newVersion);

    Single<Optional<CreditExtra>> getCreditByFundId(Context context, String fundId);

    /**
     * The save takes the account's current owed amount alongside the setting.
     */
    Single<Integer> saveCreditExtra(Context context, CreditExtra creditExtra, double currentOwe);

    Single<Integer> deleteCreditExtra(Context context, CreditExtra creditExtra);

    Single<Optional<CreditExtra>> getCreditByRemind(Context context, Remind remind);

    int deleteCreditExtrasByUser(Context context, User user);
}
