/*
 * Maps one row of the bank table to an object with getters only: the no-arg constructor serves
 * ORMLite, which fills all five fields, and the three-argument one builds a bank in code.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * A bank that a card account can belong to.
 */
@DatabaseTable(tableName = "bk_bank_data", daoClass = JZDao.class)
public class BankData {

    @DatabaseField(columnName = "bankid", id = true)
    private String bankId;
    @DatabaseField(columnName = "bankname")
    private String bankName;
    @DatabaseField(columnName = "bankicon")
    private String bankIcon;
    @DatabaseField(columnName = "alifname")
    private String alifName;
    /**
     * Kept as a string column, not a boolean.
     */
    @DatabaseField(columnName = "iscommonuse")
    private String isCommonUse;

    public BankData() {
    }

    /**
     * Leaves the alif name and common-use flag null, so their getters return null on banks built
     * here.
     */
    public BankData(String bankId, String bankName, String bankIcon) {
        this.bankId = bankId;
        this.bankName = bankName;
        this.bankIcon = bankIcon;
    }

    public String getBankId() {
        return bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankIcon() {
        return bankIcon;
    }

    public String getAlifName() {
        return alifName;
    }

    public String getIsCommonUse() {
        return isCommonUse;
    }

}
