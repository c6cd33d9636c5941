/*
 * Declares a user's privilege configuration in two forms: raw rows for sync, queried above a
 * version and merged back in a batch with a new version, and a PrivilegeConfig object that is
 * saved, read and changed through RxJava Singles.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The privileges a user has switched on, with the sync rows.
 */
public interface PrivilegeConfigStore {

    /**
     * Declares SQLException to its caller, whereas none of the Single-returning methods declares a
     * checked exception.
     */
    List<PrivilegeConfig.Raw> queryRawPrivilegeConfigs(Context context, String userId, long minVersion) throws SQLException;

    boolean mergePrivilegeConfigs(Context context, Iterator<PrivilegeConfig.Raw> iterator, long minVersion, long newVersion);

    Single<Integer> savePrivilegeConfig(Context context, PrivilegeConfig privilegeConfig, String userId);

    Single<Optional<PrivilegeConfig>> getPrivilegeConfig(Context context, String userId);

    Single<Long> changePrivilegeConfig(Context context, String userId, PrivilegeConfig privilegeConfig);
}
