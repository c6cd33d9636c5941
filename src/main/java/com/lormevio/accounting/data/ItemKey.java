package com.lormevio.accounting.data;

/**
 * A category of a book as placed under a parent category: the parent it is under (primary key)
 * and the parent it is being moved to (alias, null to take it out).
 */
public class ItemKey {

    private final String primaryKey;
    private final String billId;
    private final String name;
    private final String icon;
    private final String color;
    private final int flag;
    private String alias;

    /**
     * flag is the category's type, 0 income or 1 expense.
     */
    public ItemKey(String primaryKey, String billId, String name, String icon, String color, Integer flag) {
        this.primaryKey = primaryKey;
        this.billId = billId;
        this.name = name;
        this.icon = icon;
        this.color = color;
        // A null flag becomes 0, income.
        this.flag = flag == null ? 0 : flag;
        // alias starts as the current parent, so a key never moved reports where it already is.
        this.alias = primaryKey;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns the parent the category is moving to, which is alias, not primaryKey; null once it
     * is being taken out.
     */
    public String getCategoryId() {
        return alias;
    }
}
