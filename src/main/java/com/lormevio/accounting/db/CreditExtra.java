/*
 * Maps credit settings of a fund account to an entity that can also move between Android
 * components as a Parcel, plus a Raw twin with JSON names for sync. The linked fund account and
 * reminder load as objects and go into the Parcel as nested Parcelables, so both of those types
 * must be Parcelable too. The Parcel constructor reads the fields in the order writeToParcel
 * writes them, using -1 for a missing update time. Quota is kept as a double but read back as a
 * whole number.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Credit settings of a credit-type fund account.
 */
@DatabaseTable(tableName = "bk_credit", daoClass = JZDao.class)
public class CreditExtra implements Parcelable {

    /**
     * Boxed and generated, so it stays null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;
    /**
     * The column holds the fund id; the fund row is auto-loaded one level deep, and getCreditId
     * reads its id from it.
     */
    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "iquota")
    private double quota;
    @DatabaseField(columnName = "cbilldate")
    private int billDate;
    @DatabaseField(columnName = "cbilldateinbill")
    private int billDateInBill;
    @DatabaseField(columnName = "crepaymentdate")
    private int paymentDueDate;
    /**
     * Int column read through getUseBillDate; there is no setter, so only ORMLite or the Parcel
     * fills it.
     */
    @DatabaseField(columnName = "cbilldatesettlement")
    private int useBillDate;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * Auto-loaded one level deep like the fund account.
     */
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public CreditExtra() {
    }

    protected CreditExtra(Parcel in) {
        // readValue is used because the id is a boxed Long that may be null, which readLong cannot
        // carry; writeToParcel uses writeValue to match.
        id = (Long) in.readValue(Long.class.getClassLoader());
        // A null fund account written with writeParcelable reads back as null.
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        quota = in.readDouble();
        billDate = in.readInt();
        billDateInBill = in.readInt();
        paymentDueDate = in.readInt();
        useBillDate = in.readInt();
        type = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        long updateTimeTime = in.readLong();
        // -1 from writeToParcel means there was no date.
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<CreditExtra> CREATOR = new Creator<CreditExtra>() {
        @Override
        public CreditExtra createFromParcel(Parcel in) {
            return new CreditExtra(in);
        }

        @Override
        public CreditExtra[] newArray(int size) {
            return new CreditExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records whether the boxed id is null along with its value.
        dest.writeValue(id);
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userId);
        dest.writeDouble(quota);
        dest.writeInt(billDate);
        dest.writeInt(billDateInBill);
        dest.writeInt(paymentDueDate);
        dest.writeInt(useBillDate);
        dest.writeInt(type);
        dest.writeParcelable(remind, flags);
        // Writes -1 when there is no date, since a long has no null.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Returns the linked fund's id, or null when no fund account is set.
     */
    public String getCreditId() {
        return fundAccount == null ? null : fundAccount.getFundId();
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    /**
     * Takes a double, while getQuota hands back an int.
     */
    public void setQuota(double quota) {
        this.quota = quota;
    }

    public void setBillDate(int billDate) {
        this.billDate = billDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    /**
     * Casts away the fraction, so a quota of 1999.99 returns 1999; negative values also round
     * toward zero, -5.5 giving -5.
     */
    public int getQuota() {
        return (int) quota;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getBillDate() {
        return billDate;
    }

    public int getBillDateInBill() {
        return billDateInBill;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public int getUseBillDate() {
        return useBillDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Remind getRemind() {
        return remind;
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
    @DatabaseTable(tableName = "bk_credit", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Named _id like its column, unlike the entity field id.
         */
        @DatabaseField(columnName = "_id", generatedId = true)
        @JsonProperty("_id")
        public Long _id;
        /**
         * Holds the fund id as text instead of the loaded FundAccount.
         */
        @DatabaseField(columnName = "cfundid")
        @JsonProperty("cfundid")
        public String fundAccount;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "iquota")
        @JsonProperty("iquota")
        public double quota;
        @DatabaseField(columnName = "cbilldate")
        @JsonProperty("cbilldate")
        public int billDate;
        @DatabaseField(columnName = "cbilldateinbill")
        @JsonProperty("cbilldateinbill")
        public int billDateInBill;
        @DatabaseField(columnName = "crepaymentdate")
        @JsonProperty("crepaymentdate")
        public int paymentDueDate;
        @DatabaseField(columnName = "cbilldatesettlement")
        @JsonProperty("cbilldatesettlement")
        public int useBillDate;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        /**
         * Reminder id as text; the entity loads the Remind row from it.
         */
        @DatabaseField(columnName = "cremindid")
        @JsonProperty("cremindid")
        public String remind;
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
