package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Expenses paid in advance and their settlement, with the sync rows.
 */
public interface ExpenseChargeStore {

    Single<Integer> addCharge(Context context, ExpenseCharge charge, List<UserImages> images);

    Single<Integer> updateCharge(Context context, ExpenseCharge charge, List<UserImages> images, String oldPid);

    Single<List<ExpenseMarker>> getNoProjectChargeDates(Context context, String uid, boolean unEnd);

    Single<ExpenseCharge> getChargeById(Context context, String cid);

    /** An expense (its id first) with its bill type as named in the given books. */
    Single<Optional<EChargeItemData>> getChargeItemById(Context context, String chargeId, String booksId);

    /**
     * The expense's bill type name in the given books and the subsidy (+) or bad debt (-) booked
     * on its settle account; 0 when it has no settle account.
     */
    Single<Pair<String, Double>> getExtraMoney(Context context, String chargeId, String settleFundId, String billId, String booksId);

    Single<List<ExpenseCharge>> getProjectCharges(Context context, String pid);

    Single<List<ExpenseMarker>> getProjectChargeDates(Context context, String pid, boolean withFirst, String uid);

    Single<Integer> settleChargeWithAmount(Context context, ExpenseCharge expenseCharge, double money);

    Single<Integer> settleProjectCharges(Context context, List<ExpenseCharge> data, double money);

    Single<Integer> deleteCharge(Context context, ExpenseCharge expenseCharge);

    Single<ExpenseCharge> getChargeByRemind(Context context, Remind remind);

    int deleteAllByUser(Context context, String uid) throws SQLException;

    List<ExpenseCharge.Raw> getRawChargesByUser(Context context, String uid, long version) throws SQLException;

    boolean mergeRawCharges(Context context, Iterator<ExpenseCharge.Raw> rawse, String userId, long addVersion, long remoteVersion);

    Single<Integer> unsettleCharge(Context context, ExpenseCharge expenseCharge);

    Single<Integer> deleteProject(Context context, ExpenseProject project);
}
