package com.lormevio.accounting.event;

/** Asks the budget screen to scroll to a budget. */
public class ScrollTargetEvent {
    public String budgetId;

    public ScrollTargetEvent(String budgetId) {
        // budgetId names the budget that the budget screen scrolls to.
        this.budgetId = budgetId;
    }
}
