package com.lormevio.accounting.statistics;

import android.content.Context;

import b.a.ak;
import b.a.am;
import b.a.ao;

import com.lormevio.accounting.data.BankDataRepository;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.db.DBHelper;

import java.util.List;

/**
 * Read-only lookups over the bank reference table. Query errors propagate to the subscriber.
 */
public class BankDataSource implements BankDataRepository {

    @Override
    public ak<List<BankData>> getAllBankData(Context context) {
        final Context appContext = context.getApplicationContext();
        return ak.a(new ao<List<BankData>>() {
            @Override
            public void a(am<List<BankData>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);

                List<BankData> list = helper.getBankDataDao().queryBuilder().query();
                e.a(list);
            }
        });
    }

    @Override
    public ak<List<BankData>> searchBankData(Context context, final String keyword) {
        final Context appContext = context.getApplicationContext();
        return ak.a(new ao<List<BankData>>() {
            @Override
            public void a(am<List<BankData>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                List<BankData> list = helper.getBankDataDao()
                        .queryBuilder()
                        .where()
                        .like("bankname", "%" + keyword + "%")
                        .query();
                emitter.a(list);
            }
        });
    }

    @Override
    public ak<BankData> getBankData(Context context, final String bankId) {
        final Context appContext = context.getApplicationContext();
        return ak.a(new ao<BankData>() {
            @Override
            public void a(am<BankData> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // Emits the first row with the given bank id. A missing id yields null, which
                // RxJava emitters do not accept.
                emitter.a(helper.getBankDataDao().queryBuilder()
                        .where()
                        .eq("bankid", bankId)
                        .queryForFirst());
            }
        });
    }
}
