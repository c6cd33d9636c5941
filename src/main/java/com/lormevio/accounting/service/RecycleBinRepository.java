/*
 * Declares how the recycle bin is stored. There are calls to set it up and clear it for a user,
 * and the sync pair that reads raw rows since a version and merges server rows. Single calls list
 * the bin's entries with their details, restore one entry by id or delete several by id.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.data.RecycleBinDetail;
import com.lormevio.accounting.db.RecycleBin;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Deleted records, accounts and books that can be restored, with the sync rows.
 */
public interface RecycleBinRepository {

    boolean initRecycleBin(Context context, String userId);

    int clearRecycleBin(Context appContext, String userId) throws SQLException;

    List<RecycleBin.Raw> getRecycleBinRaws(Context appContext, String userId, long version) throws SQLException;

    boolean mergeRecycleBins(Context appContext, Iterator<RecycleBin.Raw> bins, String userId, long lastVersion, long maxVersion);

    Single<Integer> restoreRecycleBin(Context appContext, String recycleBinId);

    Single<List<RecycleBinDetail>> getRecycleBinDetails(Context appContext, String userId);

    Single<Integer> deleteRecycleBins(Context appContext, String userId, String... binIds);
}
