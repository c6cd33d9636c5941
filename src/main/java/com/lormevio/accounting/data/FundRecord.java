package com.lormevio.accounting.data;

import java.util.Date;

/**
 * The user's assets and debts at the end of one period (a day, week, month or year) of the asset
 * trend.
 */
public class FundRecord {

    /**
     * The period runs from startDate to endDate; assets and debt are the values at its end.
     */
    private final Date startDate;
    private final Date endDate;
    private final double assets;
    private final double debt;

    public FundRecord(Date startDate, Date endDate, double assets, double debt) {
        // The Date objects are kept as passed, not copied.
        this.startDate = startDate;
        this.endDate = endDate;
        this.assets = assets;
        this.debt = debt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getAssets() {
        return assets;
    }

    public double getDebt() {
        return debt;
    }
}
