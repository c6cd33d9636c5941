/*
 * Holds one displayed amount with its remaining budget balance, the label shown to its left and a
 * flag that picks how that label is shown.
 */
package com.lormevio.accounting.data.expense;

public class AmountRecord implements ExpenseMarker{

    /**
     * 金额
     */
    public double amount;

    /**
     * 金额的左侧显示文字
     */
    public String label;

    /**
     * 该金额记录左侧显示内容是否有效（不同的主题显示颜色不同）
     */
    public boolean enabled;

    /**
     * 预算剩余
     */
    public double balance;

    public AmountRecord(double amount, double balance, String label, boolean enabled) {
        this.amount = amount;
        this.balance = balance;
        this.label = label;
        this.enabled = enabled;
    }
}
