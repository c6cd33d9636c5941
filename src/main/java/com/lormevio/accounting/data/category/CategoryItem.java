/*
 * Holds one category row: names, codes, display strings, an amount with base and rate, a sort
 * order, and visible and editable flags, mostly behind plain getters and setters.
 * CategoryGroup.addItem reads the package-visible amount and sets editable. Items sort by
 * sortOrder, are equal when name and editable match, and decide whether they can be deleted from
 * kindCode and amount.
 */
package com.lormevio.accounting.data.category;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class CategoryItem implements Typed, Comparable {

    /**
     * Kind codes wrapped in commas so isDeletable can test membership with a plain substring
     * search.
     */
    private final String fixedCodes = ",3,11,16,23,29,";
    private String name;
    private String code;
    private String symbol;
    private String label;
    private String tag;
    private String parentName;
    private String tip;
    /**
     * Package-visible so CategoryGroup.addItem can add it to the group total directly.
     */
    double amount;
    private int sortOrder;
    private String kindCode;


    private String topic;
    private String subtopic;

    /**
     * Package-visible like amount; nothing in this class computes with base or rate.
     */
    double base;
    double rate;
    private boolean visible;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareBySortOrder((CategoryItem) o);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Set by CategoryGroup.addItem, true only for an item added to an empty group, and part of
     * equals.
     */
    private boolean editable;

    public CategoryItem() {

    }

    public CategoryItem(String name, String code, String symbol, String label, String tag, String parentName, String tip, double amount, int sortOrder, String kindCode, String topic, String subtopic) {
        this.name = name;
        this.code = code;
        this.symbol = symbol;
        this.label = label;
        this.tag = tag;
        this.parentName = parentName;
        this.tip = tip;
        this.amount = amount;
        this.sortOrder = sortOrder;
        this.kindCode = kindCode;
        this.topic = topic;
        this.subtopic = subtopic;
    }

    public boolean isDeletable() {
        // Wrapping kindCode in commas keeps "1" from matching inside ",11,". With kindCode "1" the
        // item is deletable outright, while with "11" it is deletable only when amount > 0. A null
        // kindCode becomes ",null," and is deletable.
        return !fixedCodes.contains("," + kindCode + ",") || amount > 0;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Passing null throws NullPointerException when it is unboxed into the int field.
     */
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getKindCode() {
        return kindCode;
    }

    public void setKindCode(String kindCode) {
        this.kindCode = kindCode;
    }

    public String getTopicTag() {
        // Adds a leading '#' only when missing, so "a" and "#a" both give "#a"; a null topic
        // throws NullPointerException. getSubtopicTag follows the same rule.
        return topic.startsWith("#") ? topic : "#" + topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getSubtopicTag() {
        return subtopic.startsWith("#") ? subtopic : "#" + subtopic;
    }

    public void setSubtopic(String subtopic) {
        this.subtopic = subtopic;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Returns 0 only for the same instance, so sorted sets and maps keep items with equal sortOrder
     * instead of dropping them as duplicates. Items with equal orders are ordered by identity hash,
     * so their relative order is not meaningful.
     */
    public int compareBySortOrder(@NonNull CategoryItem o) {
        int sub = getSortOrder() - o.getSortOrder();
        if (sub != 0 || this == o) {
            return sub;
        }
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CategoryItem) {
            CategoryItem other = (CategoryItem) obj;
            // Two items with the same name differ when only one was the first added to its group,
            // since editable is part of the test.
            return TextUtils.equals(name, other.name) && editable == other.isEditable();
        }
        return false;
    }

    @Override
    public int getKind() {
        return 1;
    }
}
