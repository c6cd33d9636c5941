package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The curve report's records: the sums of each period (a group per period, or per period and
 * member), newest first, and under each group's key the categories or members it holds.
 */
public class CurveListResult {
    private final List<CurveGroup> groups = new ArrayList<>();
    private final Map<String, List<CurveItem>> items = new HashMap<>();

    public List<CurveGroup> getGroups() {
        return groups;
    }

    public Map<String, List<CurveItem>> getItems() {
        return items;
    }

    /**
     * A period's income and expense (for one member when memberId is set).
     */
    public static class CurveGroup {
        public String key;
        public Date date;
        public double income;
        public double expense;
        public String memberId;

        /**
         * The constructor leaves memberId null; assign it afterwards for a member's group.
         */
        public CurveGroup(String key, Date date, double income, double expense) {
            this.key = key;
            this.date = date;
            this.income = income;
            this.expense = expense;
        }
    }

    /**
     * A category (isBillType, type 0 income or 1 expense, money) or a member (income and
     * expense) within a period; the totals are the period's, for the share.
     */
    public static class CurveItem {
        public String id;
        public String name;
        public String iconName;
        public int color;
        public boolean isBillType;
        public int type;
        public double money;
        public double income;
        public double expense;
        public double totalIncome;
        public double totalExpense;
    }

    public static boolean isSameGroup(CurveGroup a, CurveGroup b) {
        // Groups match by key alone, so the key must be non-null; a null key in a throws.
        return a.key.equals(b.key);
    }

    public static boolean isSameGroupContent(CurveGroup a, CurveGroup b) {
        // Uses exact double equality; date and memberId are not compared, so a change in those
        // alone does not count as changed content.
        return isSameGroup(a, b) && a.income == b.income && a.expense == b.expense;
    }

    public static boolean isSameItem(CurveItem a, CurveItem b) {
        // Compares id, type and amounts but not name, icon, color or the period totals, so a
        // change only in those is not seen; a null id in a throws.
        return a.id.equals(b.id) && a.type == b.type && a.money == b.money
                && a.income == b.income && a.expense == b.expense;
    }
}
