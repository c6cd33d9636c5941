/*
 * Declares the operations on a user's settings row: saving it, updating it from a server user
 * status, reading raw rows changed since a version, merging incoming rows against local and server
 * versions, and deleting one user's rows.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserStatus;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * A user's settings row.
 */
public interface UserExtraRepo {

    Single<Integer> updateUserExtra(Context context, UserExtra extra);

    Single<Integer> updateTreeData(Context context, UserStatus userStatus);

    List<UserExtra.Raw> getRawUserExtrasSince(Context context, String userId, long version) throws SQLException;

    boolean mergeRawUserExtras(Context context, Iterator<UserExtra.Raw> rows, long localVersion, long serverVersion, User user);

    int deleteUserExtrasByUser(Context context, String userId) throws SQLException;
}
