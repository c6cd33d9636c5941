/*
 * Declares the sync calls for members' shares: reading raw rows changed after a version, merging
 * server rows between two versions with a boolean outcome, and deleting all of a user's rows.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.MemberCharge;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The members' shares of records, as sync rows.
 */
public interface MemberChargeStore {

    List<MemberCharge.Raw> queryMemberChargesSince(Context context, String userId, long iversion) throws SQLException;

    boolean mergeMemberCharges(Context context, Iterator<MemberCharge.Raw> charges, String userId, long serverVersion, long baseVersion);

    int deleteMemberChargesByUser(Context context, String userId) throws SQLException;
}
