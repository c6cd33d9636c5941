package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.User;
import io.reactivex.Completable;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The users stored on the device: the local user, loading, saving and merging them.
 */
public interface SyncService2 {

    Single<User> getDefaultUser(Context context);

    Single<User> createNewUser(Context context);

    Single<User> mergeUser(Context context, String userId);

    Single<User> getUserById(Context context, String uid);

    /**
     * Yields a Long that LoginService drops after saving.
     */
    Single<Long> saveUser(Context context, User user);

    List<User> getUsersSince(Context context, User user, long version) throws SQLException;

    /**
     * Takes no version pair, unlike the merges of the other tables.
     */
    boolean mergeUserRaws(Context context, Iterator<User.Raw> iterator);

    Single<Boolean> hasLoginUser(Context context);

    Single<List<User>> getAllUsers(Context context);

    Single<User> reassignUserId(Context context, User oldUser, String winnerId);

    /** Starts the data sync of this user when the user has an account (phone or user name). */
    Completable syncUser(Context context, String uid);
}
