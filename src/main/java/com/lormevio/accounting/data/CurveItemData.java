package com.lormevio.accounting.data;

import java.util.Date;

/**
 * A period's row of the curve list: its start and end, its money and share.
 */
public class CurveItemData {
    /**
     * All fields are final and set once; nothing checks that the start comes before the end.
     */
    private final Date periodStart;
    private final Date periodEnd;
    private final double money;
    private final float percent;

    public CurveItemData(Date periodStart, Date periodEnd, double money, float percent) {
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.money = money;
        this.percent = percent;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public double getMoney() {
        return money;
    }

    public float getPercent() {
        return percent;
    }
}
