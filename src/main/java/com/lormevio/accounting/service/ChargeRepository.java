/*
 * Declares the charge operations as a contract. Most calls return RxJava Singles, while the three
 * sync methods (getChargesForSync, mergeUserCharge, deleteUserCharges) return plain values and may
 * throw SQLException. Lookups of one charge or one date come wrapped in Optional, and the writes
 * emitted through Single give an Integer.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The records (charges) of a user: saving, editing, deleting, transfers and their dates, with the sync rows.
 */
public interface ChargeRepository {

    /**
     * Takes the whole charge, while deleteChargeRecordById takes only an id and
     * deleteChargeRecords a set of ids for one user.
     */
    Single<Integer> deleteChargeRecord(Context ctx, UserCharge charge);

    /**
     * The ids come as a Set, so one call cannot name the same charge twice.
     */
    Single<Integer> deleteChargeRecords(Context ctx, String uid, Set<String> chargeIds);

    Single<Optional<UserCharge>> getChargeDetail(Context ctx, String id);

    Single<Optional<UserCharge>> getSampleChargeDetail(Context ctx, String chargeId);

    Single<Integer> deleteChargeRecordById(Context ctx, String id);

    Single<Integer> updateChargeRecord(Context ctx, UserCharge charge);

    Single<Integer> saveFundAccountMoney(Context ctx, FundAccount account, double cb_account, Date recordDate);

    /**
     * The images variant below takes the same arguments plus a list of UserImages.
     */
    Single<Integer> addOrModifyChargeRecord(Context ctx, UserCharge charge, boolean saveAutoConfig);

    Single<Integer> addOrModifyChargeRecordWithImages(Context ctx, UserCharge charge, boolean saveAutoConfig, List<UserImages> images);

    /**
     * Takes an out and an in account with one amount, whereas addSingleTransferCharge takes one
     * account, a date and a type string.
     */
    Single<Integer> addTransferCharge(Context ctx, String userId, FundAccount outAccount, FundAccount inAccount, String memo, double money);

    /**
     * Synchronous: it returns the rows directly and may throw SQLException instead of emitting an
     * error.
     */
    List<UserCharge.Raw> getChargesForSync(Context context, String uid, long version) throws SQLException;

    /**
     * The user's current version comes before the server base version; both are long, so the
     * compiler will not catch a swapped pair.
     */
    boolean mergeUserCharge(Context context, String uid, Iterator<UserCharge.Raw> charges, long userCurVer, long serverBaseVer);

    int deleteUserCharges(Context context, String uid) throws SQLException;

    /**
     * Emits the date as an Optional String, not a Date like the other first-date lookups.
     */
    Single<Optional<String>> getLastAutoChargeDate(Context ctx, String configId);

    Single<Optional<Date>> getFirstChargeDate(Context ctx, String uid, String booksId);

    /**
     * Adds a bill id and a showRecycleCharge flag to the getFirstChargeDate arguments.
     */
    Single<Optional<Date>> getFirstChargeDateFiltered(Context ctx, String uid, String booksId, String billId, boolean showRecycleCharge);

    Single<Optional<Date>> initStartDate(Context ctx, String uid);

    Single<Optional<Date>> getBooksFirstChargeDate(Context ctx, String booksId, String billName);

    Single<Integer> addSingleTransferCharge(Context ctx, String userId, FundAccount fundAccount, Date currentDate, String memo, double money, String type);

    Single<Integer> addDefaultChargeMemberForOldCharge(Context context, String userId);

    Single<Integer> fixChargeMemberNotDeleteProblem(Context context, String userId);

    Single<Optional<UserCharge>> getLOTransferOrInterest(Context context, String userId, UserCharge parent, boolean isTransfer);

    /**
     * Emits an array for one charge id, not a list or an Optional.
     */
    Single<UserCharge[]> getTransferCharges(Context ctx, String ichargeid);

    Single<Optional<UserCharge>> getTransferCharge(Context ctx, String chargeid);

    Single<Boolean> hasUserCharge(Context context, String uid);

    Single<Integer> countSameCharges(Context context, UserCharge userCharge);

    Single<List<UserCharge>> getImageCharges(Context context, String uid, String ownId);

    Single<Optional<UserCharge>> getLastRepaymentCharge(Context context, String uid, String accountId);

    Single<Double> getBalanceAdjustMoney(Context context, String userId);

    /**
     * Emits a bare Date, not an Optional, unlike the other date lookups here.
     */
    Single<java.util.Date> getFirstIncomeDate(Context context, String uid, String fundId, java.util.Date minDate, java.util.Date maxDate);

    Single<Integer> getUserChargeCount(Context context, String userId);

    Single<Integer> updateChargeOrganizeType(Context ctx, String chargeId, int organizeType);

    /**
     * The batch form of updateChargeOrganizeType for a set of ids, taking no organize type.
     */
    Single<Integer> resetChargeOrganizeType(Context ctx, String ownerId, Set<String> chargeIds);

    Single<Double> getTotalInstallmentChargeMoney(Context ctx, String uid, String accountId, Date startDate, Date endDate);

    Single<Double> getTotalArchiveMoney(Context ctx, String uid, String typeId);

    Single<Double> getTotalCantInstalmentSpecialCharge(Context context, String uid, String fundId, Date beginDate, Date endDate);

    Single<Integer> deleteVoiceItemCharge(Context ctx, String chargeId);
}
