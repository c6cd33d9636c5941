/*
 * Read-only access to bank reference data: each method returns a Single that queries the BankData
 * table through DBHelper only when subscribed. An exception thrown inside subscribe is delivered
 * to the subscriber's onError by Single.create.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.data.BankDataRepository;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.db.DBHelper;

import java.util.List;

public class BankDataSource implements BankDataRepository {

    @Override
    public Single<List<BankData>> getAllBankData(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BankData>>() {
            @Override
            public void subscribe(SingleEmitter<List<BankData>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);

                List<BankData> list = helper.getBankDataDao().queryBuilder().query();
                e.onSuccess(list);
            }
        });
    }

    @Override
    public Single<List<BankData>> searchBankData(Context context, final String keyword) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BankData>>() {
            @Override
            public void subscribe(SingleEmitter<List<BankData>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                List<BankData> list = helper.getBankDataDao()
                        .queryBuilder()
                        .where()
                        .like("bankname", "%" + keyword + "%")
                        .query();
                emitter.onSuccess(list);
            }
        });
    }

    @Override
    public Single<BankData> getBankData(Context context, final String bankId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<BankData>() {
            @Override
            public void subscribe(SingleEmitter<BankData> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                emitter.onSuccess(helper.getBankDataDao().queryBuilder()
                        .where()
                        .eq("bankid", bankId)
                        .queryForFirst());
            }
        });
    }
}
