/*
 * Contract linking charges to instalment plans: the instalment charges of a user's bill and
 * charge, whether a charge has a link, and the sync rows read since a version, merged, or deleted
 * per user. The two queries return Single; the row methods run synchronously.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.UserChargeRelation;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Links of records to instalment plans, with the sync rows.
 */
public interface ChargeRelationRepo {

    Single<List<InstallmentCharge>> getInstallmentCharges(Context context, String cuserId, String cbillId, String chargeid);

    Single<Boolean> hasChargeRelation(Context context, String chargeId);

    List<UserChargeRelation.Raw> getChargeRelationsSince(Context context, String cuserId, long version) throws SQLException;

    boolean mergeChargeRelations(Context context, Iterator<UserChargeRelation.Raw> iterator, String userId, long updateVersion, long newVersion);

    int deleteChargeRelations(Context context, String cuserId) throws SQLException;
}
