package com.lormevio.accounting.data;

/**
 * One slice of a report: a category or member with its money, colour, icon and share of the
 * total.
 */
public interface FormItemData {

    String getName();

    /**
     * May be negative; FormStatItem.computePercents shares use absolute values.
     */
    double getMoney();

    int getColor();

    String getIcon();

    /**
     * The share of the total, 0 to 1.
     */
    float getPercent();

    /**
     * The length of the item's bar, 0 to 1 (the largest item is 1).
     */
    float getBarPercent();
}
