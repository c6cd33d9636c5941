/*
 * Groups category rows for display. The constructor turns a parent code into a name and two
 * colours, and several codes share one group. addItem collects CategoryItem objects, keeps a
 * running total of their amounts, and marks an item editable only when the list is empty. Groups
 * are equal when their names match, sort by order and then name, and carry an expanded flag that
 * starts true.
 */
package com.lormevio.accounting.data.category;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroup implements Typed, Comparable {

    private boolean expanded = true;
    /**
     * Primary sort key in compareTo; it stays 0 until setOrder is called.
     */
    private int order;
    private String name;
    private int color;
    private int lightColor;
    /**
     * Sum of the amount of every item passed through addItem; nothing else changes it.
     */
    private double total;
    private List<CategoryItem> items = new ArrayList<>();

    /**
     * A code matching no case leaves name null and both colours 0, and a null code throws
     * NullPointerException from the string switch. Codes sharing a case, such as "4", "5" and
     * "17", give groups with the same name, which equals treats as one group.
     */
    public CategoryGroup(String parentCode) {
        switch (parentCode) {
            case "1":
                name = "现金";
                color = Color.parseColor("#fe5859");
                lightColor = Color.parseColor("#ff7f7f");
                break;
            case "2":
                name = "储蓄卡";
                color = Color.parseColor("#ff508d");
                lightColor = Color.parseColor("#ff85c0");
                break;
            case "3":
                name = "信用卡";
                color = Color.parseColor("#d474e7");
                lightColor = Color.parseColor("#e9a6ff");
                break;
            case "4":
            case "5":
            case "17":
                name = "投资理财";
                color = Color.parseColor("#a47dff");
                lightColor = Color.parseColor("#c8abff");
                break;
            case "6":
            case "7":
                name = "储值卡";
                color = Color.parseColor("#6f88fc");
                lightColor = Color.parseColor("#abbaff");
                break;
            case "25":
                name = "房贷";
                color = Color.parseColor("#f9b656");
                lightColor = Color.parseColor("#f7cf70");
                break;
            case "16":
            case "23":
                name = "消费贷";
                color = Color.parseColor("#ff8054");
                lightColor = Color.parseColor("#ffaf6c");
                break;
            case "9":
            case "10":
            case "11":
            case "22":
            case "29":
                name = "应收应付";
                color = Color.parseColor("#1fccd2");
                lightColor = Color.parseColor("#88ede5");
                break;
            case "8":
            case "12":
                name = "社会保障";
                color = Color.parseColor("#5fd4f6");
                lightColor = Color.parseColor("#46a8ff");
                break;
            case "13":
            case "14":
            case "26":
            case "27":
            case "28":
                name = "在线支付";
                color = Color.parseColor("#31c47b");
                lightColor = Color.parseColor("#8edb94");
                break;
            case "15":
                name = "其他";
                color = Color.parseColor("#f2af51");
                lightColor = Color.parseColor("#f0ce7d");
                break;

        }
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getTotal() {
        return total;
    }

    public int getColor() {
        return color;
    }

    public int getLightColor() {
        return lightColor;
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }

    public String getName() {
        return name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns the live list that addItem appends to; items added straight to it skip the total and
     * the editable rule.
     */
    public List<CategoryItem> getItems() {
        return items;
    }

    public void addItem(CategoryItem item) {
        // Checked before the add, so adding A then B to an empty group leaves A editable and B
        // not.
        item.setEditable(items.size() == 0);
        items.add(item);
        total += item.amount;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares names only, ignoring colours, order, items and total; two groups with null
        // names are equal.
        if (!(obj instanceof CategoryGroup)) return false;
        return TextUtils.equals(this.name, ((CategoryGroup) obj).name);
    }

    @Override
    public int getKind() {
        // Groups report kind 0 and CategoryItem reports 1, so code holding Typed values can tell
        // the two apart.
        return 0;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Groups with the same order are ranked by name, so only groups that are equal compare
        // as 0 and distinct groups with the same order all stay in sorted collections.
        CategoryGroup other = (CategoryGroup) o;
        int sub = order - other.getOrder();
        if (sub != 0) return sub;
        if (name == null || other.name == null) {
            // A null name sorts before any non-null name, and two null names compare as 0.
            return name == null ? (other.name == null ? 0 : -1) : 1;
        }
        return name.compareTo(other.name);
    }
}
