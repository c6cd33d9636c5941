/*
 * Looks up the expense record linked to a charge, retypes the charge by its bill id, and keeps the
 * record for getExpenseItem.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Caches the expense record by charge id.
 */
public class ExpenseItemHandler extends ChargeItemHandler{

    private Map<String, EChargeItemData> expenseItems = new HashMap<>();

    /**
     * 为不同类型的报销设置新的类型
     */
    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        DataManager dataManager = DataManager.getInstance();
        EChargeItemData billExpense = dataManager.getExpenseChargeService()
                .getChargeItemById(appContext, chargeItem.getRelatedId(), chargeItem.getUserId() + "_expense").blockingGet().orNull();
        // A missing record throws, which fails the caller's whole list. The charge's type is then
        // left unchanged, since retyping comes after the lookup.
        if (billExpense == null) {
            throw new NoSuchElementException("No value present");
        }
        String typeText = chargeItem.getBillId();
        // Constant-first equals also handles a null bill id, which falls to type 15.
        if ("25".equals(typeText) || "26".equals(typeText)){
            chargeItem.setType(AccountDetailPresenter.chargeTypeSixteen);
        }else {
            chargeItem.setType(AccountDetailPresenter.chargeTypeFifteen);
        }
        expenseItems.put(chargeItem.getChargeId(), billExpense);
        return chargeItem;
    }

    /**
     * Returns null for a charge id never processed here.
     */
    public EChargeItemData getExpenseItem(String chargeId) {
        return expenseItems.get(chargeId);
    }

}
