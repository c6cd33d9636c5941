/*
 * Maps one repayment or instalment record of a card bill to an entity that can also be passed
 * between Android components as a Parcel, plus a Raw twin with JSON names for sync. The linked
 * credit settings load from the database as an object and go into the Parcel whole, so their own
 * fund account and reminder travel with them. readDate and writeDate carry the three dates as
 * longs with -1 for null, and the private Parcel constructor must read fields in the order
 * writeToParcel writes them.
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
 * A repayment or instalment plan of a credit card bill.
 */
@DatabaseTable(tableName = "bk_credit_repayment", daoClass = JZDao.class)
public class CreditRepayment implements Parcelable {

    /**
     * Text key set by the caller through the one-argument constructor or setRepaymentId.
     */
    @DatabaseField(columnName = "crepaymentid", id = true)
    private String repaymentId;
    /**
     * Plain text card id, stored separately from the linked credit row.
     */
    @DatabaseField(columnName = "ccardid")
    private String cardId;
    /**
     * Holds the key of a CreditExtra row, which is its generated _id; loading a repayment
     * refreshes that row one level deep.
     */
    @DatabaseField(columnName = "ccreditid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private CreditExtra creditExtra;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Keeps the full time to the millisecond.
     */
    @DatabaseField(columnName = "capplydate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date applyDate;
    /**
     * Day-only pattern: a month set as a Date keeps only year, month and day when saved, and the
     * time of day is lost.
     */
    @DatabaseField(columnName = "crepaymentmonth", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date repaymentMonth;
    @DatabaseField(columnName = "irepaymentmoney")
    private double repaymentMoney;
    /**
     * Int count stored as given; this class does not check it against the money or the rate.
     */
    @DatabaseField(columnName = "iinstalmentcount")
    private int instalmentCount;
    /**
     * Poundage and poundageRate are stored side by side; this class never computes one from the
     * other.
     */
    @DatabaseField(columnName = "ipoundage")
    private double poundage;
    @DatabaseField(columnName = "ipoundagerate")
    private double poundageRate;
    /**
     * Free text here, not an int code like the pay types of other tables.
     */
    @DatabaseField(columnName = "crepaymenttype")
    private String repaymentType;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public CreditRepayment() {
    }

    /**
     * Sets only the key; every other field starts at zero or null, dates included.
     */
    public CreditRepayment(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    /**
     * Private, so Parcel rebuilding goes only through CREATOR; it reads in the exact sequence
     * writeToParcel writes, and a field added to one must be added at the same spot in the other.
     */
    private CreditRepayment(Parcel in) {
        repaymentId = in.readString();
        cardId = in.readString();
        creditExtra = in.readParcelable(CreditExtra.class.getClassLoader());
        userId = in.readString();
        // Each readDate consumes one long, matching one writeDate call below.
        applyDate = readDate(in);
        repaymentMonth = readDate(in);
        repaymentMoney = in.readDouble();
        instalmentCount = in.readInt();
        poundage = in.readDouble();
        poundageRate = in.readDouble();
        repaymentType = in.readString();
        memo = in.readString();
        // The update time comes last among the dates, after the strings, mirroring writeToParcel.
        updateTime = readDate(in);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * -1 stands for null; any other long is epoch milliseconds, so 0 gives the start of 1970 UTC
     * and not null.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * Writes -1 for a null date so readDate can restore the null.
     */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(repaymentId);
        dest.writeString(cardId);
        // Writes the whole credit settings object, which in turn writes its fund account and
        // reminder, so the Parcel also holds those nested objects.
        dest.writeParcelable(creditExtra, flags);
        dest.writeString(userId);
        writeDate(dest, applyDate);
        writeDate(dest, repaymentMonth);
        dest.writeDouble(repaymentMoney);
        dest.writeInt(instalmentCount);
        dest.writeDouble(poundage);
        dest.writeDouble(poundageRate);
        dest.writeString(repaymentType);
        dest.writeString(memo);
        writeDate(dest, updateTime);
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Lets Android rebuild repayments from a Parcel through the private constructor.
     */
    public static final Creator<CreditRepayment> CREATOR = new Creator<CreditRepayment>() {
        @Override
        public CreditRepayment createFromParcel(Parcel in) {
            return new CreditRepayment(in);
        }

        @Override
        public CreditRepayment[] newArray(int size) {
            return new CreditRepayment[size];
        }
    };

    public String getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Date getRepaymentMonth() {
        return repaymentMonth;
    }

    public void setRepaymentMonth(Date repaymentMonth) {
        this.repaymentMonth = repaymentMonth;
    }

    public double getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(double repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public int getInstalmentCount() {
        return instalmentCount;
    }

    public void setInstalmentCount(int instalmentCount) {
        this.instalmentCount = instalmentCount;
    }

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    public double getPoundageRate() {
        return poundageRate;
    }

    public void setPoundageRate(double poundageRate) {
        this.poundageRate = poundageRate;
    }

    public String getRepaymentType() {
        return repaymentType;
    }

    public void setRepaymentType(String repaymentType) {
        this.repaymentType = repaymentType;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_credit_repayment", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "crepaymentid", id = true)
        @JsonProperty("crepaymentid")
        public String repaymentId;
        @DatabaseField(columnName = "ccardid")
        @JsonProperty("ccardid")
        public String cardId;
        /**
         * The CreditExtra key as text instead of the loaded object.
         */
        @DatabaseField(columnName = "ccreditid")
        @JsonProperty("ccreditid")
        public String creditExtra;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Full timestamp pattern, matching the entity's apply date.
         */
        @DatabaseField(columnName = "capplydate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("capplydate")
        public Date applyDate;
        /**
         * Same day-only pattern as the entity field, so both mappings stay consistent.
         */
        @DatabaseField(columnName = "crepaymentmonth", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("crepaymentmonth")
        public Date repaymentMonth;
        @DatabaseField(columnName = "irepaymentmoney")
        @JsonProperty("irepaymentmoney")
        public double repaymentMoney;
        @DatabaseField(columnName = "iinstalmentcount")
        @JsonProperty("iinstalmentcount")
        public int instalmentCount;
        @DatabaseField(columnName = "ipoundage")
        @JsonProperty("ipoundage")
        public double poundage;
        @DatabaseField(columnName = "ipoundagerate")
        @JsonProperty("ipoundagerate")
        public double poundageRate;
        @DatabaseField(columnName = "crepaymenttype")
        @JsonProperty("crepaymenttype")
        public String repaymentType;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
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
