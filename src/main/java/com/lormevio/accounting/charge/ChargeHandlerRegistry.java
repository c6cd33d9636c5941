/*
 * Creates and caches one charge handler per charge type code. Every item of a type is therefore
 * processed by the same instance, and that instance's per-charge caches collect across calls.
 */
package com.lormevio.accounting.charge;

import android.util.SparseArray;

public class ChargeHandlerRegistry {
    private SparseArray<ChargeItemHandler> handlers = new SparseArray<>();

    /**
     * Synchronized so concurrent callers never create two handlers for one type. The first call
     * for a type builds the handler, and later calls return the cached one.
     */
    public synchronized ChargeItemHandler getHandler(int type) {
        ChargeItemHandler handler = handlers.get(type);
        if (handler == null) {
            switch (type) {
                case AccountDetailPresenter.chargeTypeThree:
                    handler = new CreditRepaymentHandler();
                    break;
                case AccountDetailPresenter.chargeTypeFour:
                // Types 4 and 5 share one handler class but get separate instances, since each
                // type is cached under its own key.
                case AccountDetailPresenter.chargeTypeFive:
                    handler = new AccountLabelHelper();
                    break;
                case AccountDetailPresenter.chargeTypeSeven:
                    handler = new FixedFinanceHandler();
                    break;
                case AccountDetailPresenter.chargeTypeTwo:
                    handler = new LoanHelper();
                    break;
                case AccountDetailPresenter.chargeTypeEight:
                    handler = new ExpenseItemHandler();
                    break;
                case AccountDetailPresenter.chargeTypeNine:
                    handler = new ExpenseProjectHandler();
                    break;
                case AccountDetailPresenter.chargeTypeEleven:
                    handler = new HouseLoanHandler();
                    break;
                case AccountDetailPresenter.chargeTypeTwelve:
                    handler = new LoanChargeHandler();
                    break;
                // Every unlisted type, including 0, 1, 6, 10 and 13 to 20, gets a
                // DefaultChargeHandler.
                default:
                    handler = new DefaultChargeHandler();

            }
            handlers.put(type, handler);
        }
        return handler;
    }
}
