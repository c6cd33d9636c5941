package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.RawSync;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The monthly repayments of house loans.
 */
public class HouseLoanRepaymentService {

    private final VersionProvider versionProvider;

    public HouseLoanRepaymentService(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Saves a loan's repayments as the user's rows with the next version; emits the rows written.
     */
    public Single<Integer> saveRepayments(final Context context, final List<HouseLoanRepayment> repayments,
                                          final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                long version = versionProvider.getVersionSync(context, userId) + 1;
                Date now = new Date();
                Dao<HouseLoanRepayment, String> dao = DBHelper.getInstance(context).getHouseLoanRepaymentDao();
                int count = 0;
                for (HouseLoanRepayment repayment : repayments) {
                    repayment.setCuserid(userId);
                    repayment.setIversion(version);
                    repayment.setWriteDate(now);
                    repayment.setOperatorType(0);
                    count += dao.createOrUpdate(repayment).getNumLinesChanged();
                }
                return count;
            }
        });
    }

    public List<HouseLoanRepayment.Raw> getRawHouseLoanRepaymentsSince(Context context, String userId, long version)
            throws SQLException {
        return RawSync.since(context, HouseLoanRepayment.Raw.class, userId, version);
    }

    public boolean mergeRawHouseLoanRepayments(Context context, Iterator<HouseLoanRepayment.Raw> rows, long localVersion,
                                               long serverVersion) {
        return RawSync.merge(context, HouseLoanRepayment.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteHouseLoanRepaymentsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, HouseLoanRepayment.class, userId);
    }
}
