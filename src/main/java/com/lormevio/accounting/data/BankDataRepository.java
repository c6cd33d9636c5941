/*
 * Bank lookups returned as RxJava Singles: every bank, the banks matching a keyword, or one bank
 * by id, each given a Context.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import com.lormevio.accounting.db.BankData;
import io.reactivex.Single;
import java.util.List;

/**
 * The banks a card account can belong to.
 */
public interface BankDataRepository {

    Single<List<BankData>> getAllBankData(Context context);

    Single<List<BankData>> searchBankData(Context context, String keyword);

    Single<BankData> getBankData(Context context, String bankId);
}
