package com.lormevio.accounting.data;

/**
 * A row of the bank list: a section letter or a bank, with its name, icon and id. A bank chosen
 * from the list or the search is handed back in it.
 */
public class BankAccount {

    private final String name;
    private final int type;
    /**
     * Only the five-argument constructor sets these for list rows; the two-argument one leaves
     * icon and bankId null.
     */
    private boolean common;
    private String icon;
    private String bankId;

    public BankAccount(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public BankAccount(String name, int type, boolean common, String icon, String bankId) {
        this(name, type);
        this.common = common;
        this.icon = icon;
        this.bankId = bankId;
    }

    /**
     * A chosen bank, not a list row.
     */
    public BankAccount(String name, String bankId, String icon) {
        // A chosen bank gets type 0 and common false; only name, id and icon are meant to be read
        // from it.
        this(name, 0);
        this.bankId = bankId;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getBankId() {
        return bankId;
    }
}
