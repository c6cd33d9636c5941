/*
 * Retypes a charge to 17 and caches the expense project its related id points to, so getProject
 * can return it by charge id.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class ExpenseProjectHandler extends ChargeItemHandler{

    final Map<String, ExpenseProject> projects = new HashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        // The type is set before the lookup, so it changes even when no project is found.
        chargeItem.setType(AccountDetailPresenter.chargeTypeSeventeen);
        ExpenseProject project = DataManager.getInstance().getExpenseProjectService()
                .getExpenseProject(appContext, chargeItem.getRelatedId()).blockingGet().orNull();
        // When no project is found, the handler throws rather than caching a null.
        if (project == null) {
            throw new NoSuchElementException("No value present");
        }
        projects.put(chargeItem.getChargeId(), project);
        return chargeItem;
    }

    /**
     * Returns null until the charge has been processed by this instance.
     */
    public ExpenseProject getProject(String chargeId) {
        return projects.get(chargeId);
    }
}
