/*
 * Declares the operations on a user's repeating records. The screen-facing calls (save, list,
 * update, delete, book names, unlinked ones, period ids) return RxJava Singles. The sync calls are
 * plain blocking methods: they read rows above a version, merge incoming rows between two
 * versions, and drop all of a user's rows.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import com.lormevio.accounting.db.AutoConfig;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Repeating records (auto-booking configs) of a user, with their sync rows.
 */
public interface AutoConfigRepository {

    Single<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    Single<List<AutoConfig>> getAutoConfigList(Context context, String userId);

    Single<Map<String, String>> getBookNameMap(Context context, String userId);

    Single<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Single<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    List<AutoConfig.Raw> getAutoConfigRawSince(Context context, String userId, long version) throws SQLException;

    /**
     * Unlike the other two sync calls, merging reports its outcome as a boolean and declares no
     * SQLException.
     */
    boolean mergeAutoConfig(Context context, Iterator<AutoConfig.Raw> rawIterator, String userId, long sinceVersion, long baseVersion);

    int deleteAllAutoConfig(Context context, String userId) throws SQLException;

    Single<List<AutoConfig>> getUnlinkedAutoConfigs(Context context, String userId, Date date);

    Single<List<String>> getPeriodConfigIds(Context context, String userId);

    Single<Integer> removeSameDayCharges(Context context, String userId);
}
