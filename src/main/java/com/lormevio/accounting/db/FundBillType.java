/*
 * Maps one row of bk_fund_bill_type, which links a user's bill category in one book to a fund
 * account, in two forms over the same table. The outer class loads the linked account as a
 * FundAccount and lets callers set owner, book, category, account, update time, version and
 * operation type. Raw carries the same nine columns as public fields with JSON names, and holds
 * the account as its id string. Both forms must keep identical column names and date formats, or
 * rows written through one would not read back through the other.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * The account a category of a book is paid from by default.
 */
@DatabaseTable(tableName = "bk_fund_bill_type", daoClass = JZDao.class)
public class FundBillType {

    @DatabaseField(columnName = "cfbid", id = true)
    private String fbId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "cbillid")
    private String billId;
    /**
     * Stored as the account's id in cfundid. On load the ORM queries that account and fills this
     * object, refreshing one level deep as set here.
     */
    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * Text with millisecond precision, in the same format as FundAccount's write date.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public FundBillType() {
    }

    /**
     * Key-only instance. All other fields stay null or 0 until set.
     */
    public FundBillType(String fbId) {
        this.fbId = fbId;
    }

    public String getFbId() {
        return fbId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_fund_bill_type", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Primary key, shared with the outer class, so both forms address the same row.
         */
        @DatabaseField(columnName = "cfbid", id = true)
        @JsonProperty("cfbid")
        public String fbId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "cbillid")
        @JsonProperty("cbillid")
        public String billId;
        /**
         * The raw cfundid text, the same value the outer class resolves into a FundAccount.
         */
        @DatabaseField(columnName = "cfundid")
        @JsonProperty("cfundid")
        public String fundAccount;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
