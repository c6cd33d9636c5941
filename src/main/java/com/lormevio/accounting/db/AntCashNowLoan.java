/*
 * Maps one loan row to an entity whose three foreign columns load as linked objects, plus a flat
 * Raw twin of the same table whose foreign columns are plain id strings and whose fields carry
 * JSON names for sync. ORMLite builds the entity through the no-arg constructor. Both classes use
 * the same column names, so a row written through one can be read through the other. Pay type
 * codes become display text through the static getPayTypeName.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * One loan drawn from a cash-now account and paid into a target account.
 */
@DatabaseTable(tableName = "bk_ant_cash_now_loan", daoClass = JZDao.class)
public class AntCashNowLoan {

    @DatabaseField(columnName = "cloanid", id = true)
    private String loanId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Loading a loan also loads its cash-now row, and auto refresh may go two levels deep from
     * here, so objects linked from that row are filled too; the other two accounts stop at one
     * level.
     */
    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
    private AntCashNow thisFund;
    @DatabaseField(columnName = "cgetfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount targetFund;
    @DatabaseField(columnName = "cpayfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount payFund;
    @DatabaseField(columnName = "itotalloan")
    private double totalLoan;
    @DatabaseField(columnName = "irate")
    private double rate;
    /**
     * New loans start with a duration of 3 and pay type 1; rows read from the database overwrite
     * both with the stored values.
     */
    @DatabaseField(columnName = "iduration")
    private int duration = 3;
    @DatabaseField(columnName = "ipaytype")
    private int payType = 1;
    @DatabaseField(columnName = "cstartdate")
    private String startDate;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    /**
     * Stored as text in this exact pattern, milliseconds included; the Raw mapping below uses the
     * same pattern, and the two must stay equal or they would parse the column differently.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public AntCashNowLoan() {
    }

    /**
     * Sets only the key, leaving duration 3, pay type 1 and every other field at its Java default.
     */
    public AntCashNowLoan(String loanId) {
        this.loanId = loanId;
    }

    /**
     * Pay type 1 is interest first and principal at the end, 2 equal monthly instalments.
     */
    public static String getPayTypeName(int payType) {
        // Only 2 selects the equal-instalment text; 1, 0 and any unknown code all return the
        // interest-first text.
        return payType == 2 ? "每月等额" : "先息后本";
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public AntCashNow getThisFund() {
        return thisFund;
    }

    public void setThisFund(AntCashNow thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public void setPayFund(FundAccount payFund) {
        this.payFund = payFund;
    }

    public double getTotalLoan() {
        return totalLoan;
    }

    public void setTotalLoan(double totalLoan) {
        this.totalLoan = totalLoan;
    }

    public double getRate() {
        return rate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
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
    @DatabaseTable(tableName = "bk_ant_cash_now_loan", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "cloanid", id = true)
        @JsonProperty("cloanid")
        public String loanId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Holds the id string of the cash-now row that the entity loads as an object.
         */
        @DatabaseField(columnName = "cfundid")
        @JsonProperty("cfundid")
        public String thisFund;
        @DatabaseField(columnName = "cgetfundid")
        @JsonProperty("cgetfundid")
        public String targetFund;
        @DatabaseField(columnName = "cpayfundid")
        @JsonProperty("cpayfundid")
        public String payFund;
        @DatabaseField(columnName = "itotalloan")
        @JsonProperty("itotalloan")
        public double totalLoan;
        @DatabaseField(columnName = "irate")
        @JsonProperty("irate")
        public double rate;
        /**
         * Boxed, so a missing duration stays null here instead of becoming a number; a new Raw
         * also lacks the entity's defaults of duration 3 and pay type 1.
         */
        @DatabaseField(columnName = "iduration")
        @JsonProperty("iduration")
        public Integer duration;
        @DatabaseField(columnName = "ipaytype")
        @JsonProperty("ipaytype")
        public int payType;
        @DatabaseField(columnName = "cstartdate")
        @JsonProperty("cstartdate")
        public String startDate;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        /**
         * Same column pattern as the entity field, so both mappings read and write identical text.
         */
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
