/*
 * Maps one row of bk_house_loan_repayment through ORMLite, holding a numbered repayment with its
 * total, its principal and interest parts, a status and a settle flag. A row points to its loan
 * through houseloanid and to the fund account through a foreign FundAccount that is loaded one
 * level deep. setFundAccount sets both links at once, so the two always name the same id when they
 * are set through it. The nested Raw class maps the same columns flat for JSON, with the account
 * as an id string.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * One monthly repayment of a house loan.
 */
@DatabaseTable(tableName = "bk_house_loan_repayment", daoClass = JZDao.class)
public class HouseLoanRepayment {

    /**
     * Primary key of the repayment row; nothing in this class generates it, so callers must set it
     * before saving.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String crepamentid;
    @DatabaseField(columnName = "cuserid")
    private String cuserid;
    /**
     * No setter of its own: setFundAccount fills it with the account's fund id. A HouseLoan built
     * from a FundAccount takes that same id, and that is how a repayment finds its loan.
     */
    @DatabaseField(columnName = "houseloanid")
    private String houseloanid;
    /**
     * Only the account id is stored in cfundid. ORMLite loads the FundAccount row on read, one
     * level deep.
     */
    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    /**
     * A plain string column, not a DATE_STRING, so no date format is applied or checked on save or
     * load.
     */
    @DatabaseField(columnName = "repaymentdate")
    private String repaymentdate;
    @DatabaseField(columnName = "repaymentnumber")
    private int repaymentnumber;
    @DatabaseField(columnName = "paymentmoney")
    private double paymentmoney;
    @DatabaseField(columnName = "principal")
    private double principal;
    @DatabaseField(columnName = "interest")
    private double interest;
    @DatabaseField(columnName = "paymentstatus")
    private int paymentstatus;
    /**
     * Only a getter is shown, so on this class the value comes from the database row when ORMLite
     * loads it.
     */
    @DatabaseField(columnName = "issettle")
    private int isSettle;
    /**
     * Written with milliseconds, matching the Raw mapping's format for the same column.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long iversion;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public HouseLoanRepayment() {
    }

    public String getCrepamentid() {
        return crepamentid;
    }

    public void setCrepamentid(String crepamentid) {
        this.crepamentid = crepamentid;
    }

    public void setCuserid(String cuserid) {
        this.cuserid = cuserid;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    /**
     * The loan's account, which also keys the plan to its loan (houseloanid, the account's id).
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        // Passing null clears houseloanid together with the account, instead of throwing. For
        // example, an account with fund id F sets both cfundid and houseloanid to F.
        this.houseloanid = fundAccount == null ? null : fundAccount.getFundId();
    }

    public String getRepaymentdate() {
        return repaymentdate;
    }

    public void setRepaymentdate(String repaymentdate) {
        this.repaymentdate = repaymentdate;
    }

    public int getRepaymentnumber() {
        return repaymentnumber;
    }

    public void setRepaymentnumber(int repaymentnumber) {
        this.repaymentnumber = repaymentnumber;
    }

    public double getPaymentmoney() {
        return paymentmoney;
    }

    public void setPaymentmoney(double paymentmoney) {
        this.paymentmoney = paymentmoney;
    }

    public double getPrincipal() {
        return principal;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public int getPaymentstatus() {
        return paymentstatus;
    }

    public void setPaymentstatus(int paymentstatus) {
        this.paymentstatus = paymentstatus;
    }

    public int getIsSettle() {
        return isSettle;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setIversion(long iversion) {
        this.iversion = iversion;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_house_loan_repayment", daoClass = JZDao.class)
    public static class Raw {
        /**
         * The key is named crepamentid in Java, but it travels as _id both in the column and in
         * JSON.
         */
        @DatabaseField(columnName = "_id", id = true)
        @JsonProperty("_id")
        public String crepamentid;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String cuserid;
        /**
         * Unlike setFundAccount in the outer class, nothing here keeps this value equal to
         * fundAccount; whoever fills a Raw must set both.
         */
        @DatabaseField(columnName = "houseloanid")
        @JsonProperty("houseloanid")
        public String houseloanid;
        @DatabaseField(columnName = "cfundid")
        @JsonProperty("cfundid")
        public String fundAccount;
        @DatabaseField(columnName = "repaymentdate")
        @JsonProperty("repaymentdate")
        public String repaymentdate;
        @DatabaseField(columnName = "repaymentnumber")
        @JsonProperty("repaymentnumber")
        public int repaymentnumber;
        @DatabaseField(columnName = "paymentmoney")
        @JsonProperty("paymentmoney")
        public double paymentmoney;
        @DatabaseField(columnName = "principal")
        @JsonProperty("principal")
        public double principal;
        @DatabaseField(columnName = "interest")
        @JsonProperty("interest")
        public double interest;
        @DatabaseField(columnName = "paymentstatus")
        @JsonProperty("paymentstatus")
        public int paymentstatus;
        @DatabaseField(columnName = "issettle")
        @JsonProperty("issettle")
        public int isSettle;
        /**
         * The format must match the outer mapping so that both read the same stored string.
         */
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date writeDate;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long iversion;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operatorType;
    }
}
