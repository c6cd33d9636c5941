package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.CreditRepayment;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Repayments and instalment plans of credit card bills, as sync rows.
 */
public class CreditRepaymentService {

    public List<CreditRepayment.Raw> getRawCreditRepaymentsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, CreditRepayment.Raw.class, userId, version);
    }

    public boolean mergeRawCreditRepayments(Context context, Iterator<CreditRepayment.Raw> rows, long localVersion, long serverVersion) {
        return RawSync.merge(context, CreditRepayment.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteCreditRepaymentsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, CreditRepayment.class, userId);
    }
}
