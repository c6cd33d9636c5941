package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserStatus;
import io.reactivex.Single;

/**
 * A user's settings row.
 */
public interface UserExtraRepo {

    Single<Integer> updateUserExtra(Context context, UserExtra extra);

    Single<Integer> updateTreeData(Context context, UserStatus userStatus);
}
