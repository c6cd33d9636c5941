package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget together with the money spent within its period and bill types.
 */
public class BudgetOutData {
    public final Budget budget;
    public final double outMoney;

    public BudgetOutData(Budget budget, Double outMoney) {
        this.budget = budget;
        // Unboxing a null sum would throw, so no spending counts as 0.
        this.outMoney = outMoney == null ? 0 : outMoney;
    }
}
