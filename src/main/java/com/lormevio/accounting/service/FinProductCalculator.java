/*
 * Declares the operations on fixed-income products and the user charges tied to them, from single
 * lookups and writes to sums of interest, amounts and balances. Everything except the sync trio
 * returns an RxJava Single that does its work on subscription. queryRawProducts and
 * deleteProductsByUser block and may throw SQLException, and mergeRawProducts returns a boolean.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Fixed-income products: their records, interest and balances, with the sync rows.
 */
public interface FinProductCalculator {

    Single<Optional<FixedFinanceProduct>> getProductById(Context context, String productId);

    Single<Integer> createProduct(Context context, FixedFinanceProduct product);

    Single<Integer> updateProduct(Context context, FixedFinanceProduct product);

    Single<Integer> deleteProduct(Context context, FixedFinanceProduct product);

    /**
     * Takes up to three charges in one call (redemption, income and fee) plus an operation type;
     * saveChargesWithExtra takes an extra record in place of the fee.
     */
    Single<Integer> saveCharges(Context context, FixedFinanceProduct product,UserCharge redemption,UserCharge income, UserCharge fee, int operationType);

    Single<Integer> saveChargesWithExtra(Context context, FixedFinanceProduct product, FixedFinanceProductExtra extra, UserCharge redemption, UserCharge income, int operationType);

    Single<List<UserCharge>> getRelatedCharges(Context context, UserCharge charge);

    Single<List<UserCharge>> getChargesByFund(Context context, FixedFinanceProduct product,UserCharge parent, String fundId);

    Single<Integer> endProduct(Context context, FixedFinanceProduct product, double balance, double redeemInterest,double fee);

    Single<List<FixedFinanceProduct>> queryProductsByStatus(Context context, String openId, int status);

    Single<List<UserCharge>> getInterestCharges(Context context, FixedFinanceProduct product);

    Single<Double> getTotalInterest(Context context, FixedFinanceProduct product);

    /**
     * The result is a bare double array, so callers depend on the index positions the
     * implementation fills.
     */
    Single<double[]> getProductAmounts(Context context, FixedFinanceProduct product);

    /**
     * Paged by offset and pageSize; the Pair carries an Integer beside the charges of that page.
     */
    Single<Pair<Integer, List<UserCharge>>> getChargePage(Context context, FixedFinanceProduct product, int offset, int pageSize);

    Single<Pair<Integer, Double>> getChargeCountAndSum(Context context, FixedFinanceProduct product);

    Single<List<Double>> getAmountBreakdown(Context context, FixedFinanceProduct product);

    Single<Double> getPaidTotal(Context context, FixedFinanceProduct product);

    Single<Integer> recalcInterest(Context context, FixedFinanceProduct product);

    Single<Optional<FixedFinanceProduct>> getProductByRemindId(Context context, String remindId);

    List<FixedFinanceProduct.Raw> queryRawProducts(Context context, String userId, long version) throws SQLException;

    /**
     * The incoming rows arrive as an Iterator, so they can be consumed only once, together with
     * the local and server versions.
     */
    boolean mergeRawProducts(Context context, Iterator<FixedFinanceProduct.Raw> rawList, String userId, long localVersion, long serverVersion);

    int deleteProductsByUser(Context context, String userId) throws SQLException;

    Single<Double> getRemainingBalance(Context context, FixedFinanceProduct product);

    Single<Integer> reactivateProduct(Context context, FixedFinanceProduct product);
}
