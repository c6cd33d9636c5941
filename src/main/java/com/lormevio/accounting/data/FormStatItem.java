package com.lormevio.accounting.data;

/**
 * One slice of the report's pie: a category (billType 0 income, 1 expense) or a member, with
 * its money and share. For a member of the balance report, income and expense are kept apart.
 */
public class FormStatItem implements FormItemData {
    private final int billType;
    private final String name;
    private final double money;
    private final String icon;
    private final int color;
    /**
     * memberId is set only by forMember; for categories it stays null, which is what isCategory
     * tests.
     */
    private String memberId;
    private double income;
    private double expense;
    private float percent;
    private float barPercent;

    public FormStatItem(int billType, String name, double money, String icon, int color) {
        this.billType = billType;
        this.name = name;
        this.money = money;
        this.icon = icon;
        this.color = color;
    }

    /**
     * A member's slice: what the member spent and earned; money is the part the report shows.
     */
    public static FormStatItem forMember(String memberId, String name, int color, double money, double income, double expense) {
        // Members carry billType -1 and no icon, so getCategoryId returns -1 for them.
        FormStatItem item = new FormStatItem(-1, name, money, null, color);
        item.memberId = memberId;
        item.income = income;
        item.expense = expense;
        return item;
    }

    public int getBillType() {
        return billType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getMoney() {
        return money;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public int getColor() {
        return color;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Whether the slice is a category (else a member).
     */
    public boolean isCategory() {
        // A member built with a null memberId would count as a category here.
        return memberId == null;
    }

    /**
     * What the slice's detail screens are opened with: the kind of its categories (0 income,
     * 1 expense).
     */
    public int getCategoryId() {
        return billType;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getInMoney() {
        return income;
    }

    public double getOutMoney() {
        return expense;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public float getBarPercent() {
        return barPercent;
    }

    /**
     * Sets each item's share of the total and its bar length against the largest item.
     */
    public static void computePercents(java.util.List<FormStatItem> items) {
        // Shares use absolute values, so negative money counts by its size. Example: 30, -10 and
        // 60 give total 100 and max 60. That makes the percents 0.3, 0.1 and 0.6, and the bars
        // 0.5, about 0.167 and 1.
        double total = 0;
        double max = 0;
        for (FormStatItem item : items) {
            total += Math.abs(item.money);
            max = Math.max(max, Math.abs(item.money));
        }
        for (FormStatItem item : items) {
            // An empty list or all-zero money leaves every share and bar at 0 instead of dividing
            // by zero.
            item.percent = total > 0 ? (float) (Math.abs(item.money) / total) : 0f;
            item.barPercent = max > 0 ? (float) (Math.abs(item.money) / max) : 0f;
        }
    }
}
