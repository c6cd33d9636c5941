package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.UserImages;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Images attached to records and other items, with the sync rows.
 */
public interface UserImagesDao {

    Single<List<UserImages>> getUserImages(Context context, String userId);

    /** The images attached to one record (pid = the record's id), leaving out deleted rows. */
    Single<List<UserImages>> getChargeImages(Context context, String chargeId);

    Single<Integer> saveUserImages(Context context, List<UserImages> userImages);

    int deleteUserImages(Context context, String cuserId) throws SQLException;

    List<UserImages.Raw> getUserImagesRawSince(Context context, String cuserId, long version) throws SQLException;

    boolean mergeUserImagesRaw(Context context, Iterator<UserImages.Raw> iterator, String userId, long updateVersion, long newVersion);
}
