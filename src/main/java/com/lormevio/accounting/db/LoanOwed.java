/*
 * Maps one row of bk_loan through ORMLite and carries it between Android components as a
 * Parcelable. A row holds the amount, three day-only dates, interest settings, three foreign
 * FundAccount links and a foreign Remind. ORMLite loads each of these one level deep, so reading
 * one loan can also query up to four more rows. The private helpers readDate and writeDate carry
 * all four dates in the parcel as epoch milliseconds, with -1 for null. The nested Raw class maps
 * the same columns flat for JSON, with ids as strings.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Money lent (itype 0) or owed (itype 1) between this user's account and a loan account.
 */
@DatabaseTable(tableName = "bk_loan", daoClass = JZDao.class)
public class LoanOwed implements Parcelable {

    /**
     * Primary key. It is set from the one-argument constructor, from setLoanId, or from a loaded
     * row.
     */
    @DatabaseField(columnName = "loanid", id = true)
    private String loanId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "lender")
    private String lenderOrBorrower;
    @DatabaseField(columnName = "jmoney")
    private double loanOwedMoney;
    /**
     * Day-only DATE_STRING, as are the next two dates, so the time of day is dropped when the row
     * is saved.
     */
    @DatabaseField(columnName = "cborrowdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date loanOwedDate;
    @DatabaseField(columnName = "crepaymentdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date recoverOrRePayDate;
    @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "iend")
    private int isEnd;
    /**
     * An int flag stored in the column named interest, separate from the rate and the two type
     * fields below.
     */
    @DatabaseField(columnName = "interest")
    private int isInterest;
    @DatabaseField(columnName = "rate")
    private double rate;
    @DatabaseField(columnName = "iratetype")
    private int rateType;
    @DatabaseField(columnName = "iinteresttype")
    private int interestType;
    /**
     * This field and the next three are foreign links: each stores only an id and is filled in by
     * a query on load when it is not null.
     */
    @DatabaseField(columnName = "cthefundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount thisFund;
    @DatabaseField(columnName = "ctargetfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount targetFund;
    @DatabaseField(columnName = "cetarget", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount eTargetFund;
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    /**
     * Saved with milliseconds, unlike the three day-only dates above.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public LoanOwed() {
    }

    public LoanOwed(String loanId) {
        this.loanId = loanId;
    }

    /**
     * Reads in the exact order writeToParcel writes. Every date goes through readDate, so the -1
     * marker is handled the same way for all four.
     */
    protected LoanOwed(Parcel in) {
        loanId = in.readString();
        userId = in.readString();
        type = in.readInt();
        lenderOrBorrower = in.readString();
        loanOwedMoney = in.readDouble();
        loanOwedDate = readDate(in);
        recoverOrRePayDate = readDate(in);
        endDate = readDate(in);
        memo = in.readString();
        isEnd = in.readInt();
        isInterest = in.readInt();
        rate = in.readDouble();
        rateType = in.readInt();
        interestType = in.readInt();
        // The three account links are read back in the order thisFund, targetFund, eTargetFund,
        // which must match the write order, or the accounts swap places.
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        updateTime = readDate(in);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * Reverses writeDate: -1 gives null, and any other value gives a Date at that many
     * milliseconds, so 0 becomes the epoch itself.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * A null date is written as -1 so that readDate can return null. Every Date field in the
     * parcel goes through this helper.
     */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them; the dates go through
     * writeDate and the nested objects through writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loanId);
        dest.writeString(userId);
        dest.writeInt(type);
        dest.writeString(lenderOrBorrower);
        dest.writeDouble(loanOwedMoney);
        writeDate(dest, loanOwedDate);
        writeDate(dest, recoverOrRePayDate);
        writeDate(dest, endDate);
        dest.writeString(memo);
        dest.writeInt(isEnd);
        dest.writeInt(isInterest);
        dest.writeDouble(rate);
        dest.writeInt(rateType);
        dest.writeInt(interestType);
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        writeDate(dest, updateTime);
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * 0 tells the platform that the parcel contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The public static CREATOR that Parcelable requires. It rebuilds a loan through the Parcel
     * constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<LoanOwed> CREATOR = new Creator<LoanOwed>() {
        @Override
        public LoanOwed createFromParcel(Parcel in) {
            return new LoanOwed(in);
        }

        @Override
        public LoanOwed[] newArray(int size) {
            return new LoanOwed[size];
        }
    };

    /**
     * Assigns the same field as setETargetFund, so either setter has the same effect.
     */
    public void seteTargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLenderOrBorrower() {
        return lenderOrBorrower;
    }

    public void setLenderOrBorrower(String lenderOrBorrower) {
        this.lenderOrBorrower = lenderOrBorrower;
    }

    public double getLoanOwedMoney() {
        return loanOwedMoney;
    }

    public void setLoanOwedMoney(double loanOwedMoney) {
        this.loanOwedMoney = loanOwedMoney;
    }

    public Date getLoanOwedDate() {
        return loanOwedDate;
    }

    public void setLoanOwedDate(Date loanOwedDate) {
        this.loanOwedDate = loanOwedDate;
    }

    public Date getRecoverOrRePayDate() {
        return recoverOrRePayDate;
    }

    public void setRecoverOrRePayDate(Date recoverOrRePayDate) {
        this.recoverOrRePayDate = recoverOrRePayDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public int getIsInterest() {
        return isInterest;
    }

    public void setIsInterest(int isInterest) {
        this.isInterest = isInterest;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getRateType() {
        return rateType;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public int getInterestType() {
        return interestType;
    }

    public void setInterestType(int interestType) {
        this.interestType = interestType;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public void setETargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_loan", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "loanid", id = true)
        @JsonProperty("loanid")
        public String loanId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "lender")
        @JsonProperty("lender")
        public String lenderOrBorrower;
        @DatabaseField(columnName = "jmoney")
        @JsonProperty("jmoney")
        public double loanOwedMoney;
        @DatabaseField(columnName = "cborrowdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cborrowdate")
        public Date loanOwedDate;
        @DatabaseField(columnName = "crepaymentdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("crepaymentdate")
        public Date recoverOrRePayDate;
        @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cenddate")
        public Date endDate;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "iend")
        @JsonProperty("iend")
        public int isEnd;
        @DatabaseField(columnName = "interest")
        @JsonProperty("interest")
        public int isInterest;
        @DatabaseField(columnName = "rate")
        @JsonProperty("rate")
        public double rate;
        @DatabaseField(columnName = "iratetype")
        @JsonProperty("iratetype")
        public int rateType;
        @DatabaseField(columnName = "iinteresttype")
        @JsonProperty("iinteresttype")
        public int interestType;
        /**
         * The account and reminder links below are plain id strings, so reading a Raw does not
         * query FundAccount or Remind.
         */
        @DatabaseField(columnName = "cthefundid")
        @JsonProperty("cthefundid")
        public String thisFund;
        @DatabaseField(columnName = "ctargetfundid")
        @JsonProperty("ctargetfundid")
        public String targetFund;
        @DatabaseField(columnName = "cetarget")
        @JsonProperty("cetarget")
        public String eTargetFund;
        @DatabaseField(columnName = "cremindid")
        @JsonProperty("cremindid")
        public String remind;
        /**
         * The format must match the outer mapping's updateTime so that both mappings parse the
         * same stored string.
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
