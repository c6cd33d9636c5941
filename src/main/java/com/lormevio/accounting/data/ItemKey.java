/*
 * Carries one category's identity and look, plus a parent that can be changed. newParentId starts
 * as parentId, and only setNewParentId changes it, so getCategoryId returns the current parent
 * until a move is set.
 */
package com.lormevio.accounting.data;

/**
 * A category of a book as placed under a parent category: the parent it is under (parentId)
 * and the parent it is being moved to (newParentId, null to take it out).
 */
public class ItemKey {

    private final String parentId;
    private final String billId;
    private final String name;
    private final String icon;
    private final String color;
    private final int billType;
    private String newParentId;

    /**
     * billType is the category's type, 0 income or 1 expense.
     */
    public ItemKey(String parentId, String billId, String name, String icon, String color, Integer billType) {
        this.parentId = parentId;
        this.billId = billId;
        this.name = name;
        this.icon = icon;
        this.color = color;
        // A null billType is stored as 0.
        this.billType = billType == null ? 0 : billType;
        this.newParentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public int getBillType() {
        return billType;
    }

    public void setNewParentId(String newParentId) {
        this.newParentId = newParentId;
    }

    /**
     * Returns the target parent id, not billId. It equals getParentId until setNewParentId is
     * called, and is null once it is set to null.
     */
    public String getCategoryId() {
        return newParentId;
    }
}
