package com.lormevio.accounting.event;

/**
 * Filled by either constructor: account plus amount, or title and remark plus amount; the unused
 * fields stay null.
 */
public class DraftEntry {
    public com.lormevio.accounting.data.AccountItem account;
    public String title;
    public String remark;
    public int amount;

    public DraftEntry(com.lormevio.accounting.data.AccountItem account, int amount) {
        this.account = account;
        this.amount = amount;
    }

    public DraftEntry(String title, String remark, int amount) {
        this.title = title;
        this.remark = remark;
        this.amount = amount;
    }
}
