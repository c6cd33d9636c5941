/*
 * Maps one row of bk_fixed_finance_product two ways: as an ORMLite entity and as the flat Raw
 * class. In the entity, the three account columns and the remind column are foreign keys that
 * ORMLite resolves one level deep into FundAccount and Remind objects when a row is loaded. In Raw
 * they stay plain id strings, and every field carries a JsonProperty name equal to its column. The
 * entity is also Parcelable: writeToParcel and the Parcel constructor share one fixed field order,
 * and dates are sent as epoch milliseconds with -1 for null. Accessors only read and assign
 * fields.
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
 * A fixed-income product bought from one account, paying interest into a target account until it ends.
 */
@DatabaseTable(tableName = "bk_fixed_finance_product", daoClass = JZDao.class)
public class FixedFinanceProduct implements Parcelable {

    /**
     * Primary key set by the code rather than generated, so it must be filled in before the row is
     * created, for example by the String constructor.
     */
    @DatabaseField(columnName = "cproductid", id = true)
    private String productId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cproductname")
    private String name;
    /**
     * Principal and rate are doubles. rateType, interestType and timeType are plain ints that this
     * class stores without any range check, so any int a caller sets is saved as it is.
     */
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "irate")
    private double rate;
    @DatabaseField(columnName = "iratetype")
    private int rateType;
    @DatabaseField(columnName = "iinteresttype")
    private int interestType;
    /**
     * This class derives no dates from time and timeType. endDate is a separate column, and it is
     * not recomputed when either of these changes.
     */
    @DatabaseField(columnName = "itime")
    private int time;
    @DatabaseField(columnName = "itimetype")
    private int timeType;
    /**
     * The three dates are saved as yyyy-MM-dd strings, so the time of day is lost on write and
     * returns as midnight.
     */
    @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    @DatabaseField(columnName = "csenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date sendDate;
    @DatabaseField(columnName = "isend")
    private int isEnd;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    /**
     * Account the money comes from, stored as its id and refreshed into a full FundAccount when
     * the row is read.
     */
    @DatabaseField(columnName = "cthisfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount thisFund;
    /**
     * targetFund and eTargetFund are two further account references, each in its own column;
     * nothing in this class requires them to differ from thisFund or from each other.
     */
    @DatabaseField(columnName = "ctargetfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount targetFund;
    @DatabaseField(columnName = "cetargetfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount eTargetFund;
    /**
     * Stored as the remind id and refreshed one level deep on load; it may be null when no
     * reminder is attached.
     */
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    /**
     * Maps the cwritedate column, which the other entities name writeDate. It keeps millisecond
     * precision in its string format.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public FixedFinanceProduct() {
    }

    public FixedFinanceProduct(String productId) {
        this.productId = productId;
    }

    /**
     * Rebuilds a product from a Parcel. Every read must match the type and position of its write
     * in writeToParcel, because the Parcel stores values without names.
     */
    protected FixedFinanceProduct(Parcel in) {
        productId = in.readString();
        userId = in.readString();
        name = in.readString();
        money = in.readDouble();
        rate = in.readDouble();
        rateType = in.readInt();
        interestType = in.readInt();
        time = in.readInt();
        timeType = in.readInt();
        startDate = readDate(in);
        endDate = readDate(in);
        sendDate = readDate(in);
        isEnd = in.readInt();
        memo = in.readString();
        // The three accounts are read in the order thisFund, targetFund, eTargetFund. All three
        // share the FundAccount type, so swapping two reads would still run but would put each
        // account into the wrong field.
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        updateTime = readDate(in);
        version = in.readLong();
        operatorType = in.readInt();
    }

    /**
     * Decodes a date written by writeDate: -1 means null, and any other value is epoch
     * milliseconds.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * The order of these writes is the layout the Parcel constructor reads; adding, removing or
     * reordering a field has to be mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeDouble(money);
        dest.writeDouble(rate);
        dest.writeInt(rateType);
        dest.writeInt(interestType);
        dest.writeInt(time);
        dest.writeInt(timeType);
        // Dates go through writeDate so that null survives: a product with no sendDate writes -1
        // and reads back null.
        writeDate(dest, startDate);
        writeDate(dest, endDate);
        writeDate(dest, sendDate);
        dest.writeInt(isEnd);
        dest.writeString(memo);
        // writeParcelable records null for a missing account or remind, and readParcelable returns
        // null for it, so optional references round-trip.
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        writeDate(dest, updateTime);
        dest.writeLong(version);
        dest.writeInt(operatorType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild products from a Parcel, including
     * products nested inside other parcels.
     */
    public static final Creator<FixedFinanceProduct> CREATOR = new Creator<FixedFinanceProduct>() {
        @Override
        public FixedFinanceProduct createFromParcel(Parcel in) {
            return new FixedFinanceProduct(in);
        }

        @Override
        public FixedFinanceProduct[] newArray(int size) {
            return new FixedFinanceProduct[size];
        }
    };

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getRate() {
        return rate;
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

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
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

    public FundAccount getETargetFund() {
        return eTargetFund;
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

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_fixed_finance_product", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Same table and column names as the entity, so Raw reads and writes the same rows without
         * loading any related account or reminder.
         */
        @DatabaseField(columnName = "cproductid", id = true)
        @JsonProperty("cproductid")
        public String productId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cproductname")
        @JsonProperty("cproductname")
        public String name;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double money;
        @DatabaseField(columnName = "irate")
        @JsonProperty("irate")
        public double rate;
        @DatabaseField(columnName = "iratetype")
        @JsonProperty("iratetype")
        public int rateType;
        @DatabaseField(columnName = "iinteresttype")
        @JsonProperty("iinteresttype")
        public int interestType;
        @DatabaseField(columnName = "itime")
        @JsonProperty("itime")
        public int time;
        @DatabaseField(columnName = "itimetype")
        @JsonProperty("itimetype")
        public int timeType;
        @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cstartdate")
        public Date startDate;
        @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cenddate")
        public Date endDate;
        @DatabaseField(columnName = "csenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("csenddate")
        public Date sendDate;
        @DatabaseField(columnName = "isend")
        @JsonProperty("isend")
        public int isEnd;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        /**
         * Plain id strings for the columns that the entity maps as FundAccount and Remind
         * references; reading a Raw row leaves those related rows unloaded.
         */
        @DatabaseField(columnName = "cthisfundid")
        @JsonProperty("cthisfundid")
        public String thisFund;
        @DatabaseField(columnName = "ctargetfundid")
        @JsonProperty("ctargetfundid")
        public String targetFund;
        @DatabaseField(columnName = "cetargetfundid")
        @JsonProperty("cetargetfundid")
        public String eTargetFund;
        @DatabaseField(columnName = "cremindid")
        @JsonProperty("cremindid")
        public String remind;
        /**
         * Maps cwritedate under the same field name as the entity, updateTime, with the same
         * millisecond string format.
         */
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operatorType;
    }
}
