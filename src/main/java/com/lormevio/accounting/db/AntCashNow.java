/*
 * Maps one row of bk_ant_cash_now, keyed by the id of the fund account it belongs to, with a
 * quota, a repay day, an optional remind, a write time, a version and an operation type. The same
 * object is stored with ORMLite, written to JSON with jsoniter and passed through Android Parcels.
 * In JSON the foreign fund account and remind are flattened to their ids by foreignToJson and
 * rebuilt as id-only objects by foreignFromJson. The nested Raw class maps the same table with
 * those two links as plain strings.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.Date;

@DatabaseTable(tableName = "bk_ant_cash_now", daoClass = JZDao.class)
public class AntCashNow implements Parcelable {

    public static final String C_ID = "_id";
    public static final String C_FUND_ID = "cfundid";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_QUOTA = "iquota";
    public static final String C_REPAY_DATE = "crepaydate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * Primary key taken from the fund account's id by the FundAccount constructor and by
     * setFundAccount, so it matches the cfundid column; set_id changes only this field. It is left
     * out of JSON and set again by foreignFromJson.
     */
    @JsonIgnore
    @DatabaseField(id = true, columnName = C_ID)
    private String fundId;
    /**
     * Loaded together with the row, but only one level deep, so the FundAccount's own foreign
     * fields are not refreshed.
     */
    @JsonProperty("cfundid")
    @DatabaseField(columnName = C_FUND_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    @JsonProperty("cuserid")
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    private String userId;
    @JsonProperty("iquota")
    @DatabaseField(columnName = C_QUOTA)
    private double quota;
    /**
     * Defaults to 10 both in Java and as the column default, so new objects and rows without a
     * value agree.
     */
    @JsonProperty("crepaydate")
    @DatabaseField(columnName = C_REPAY_DATE, defaultValue = "10")
    private int repayDate = 10;
    @JsonProperty("cremindid")
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    /**
     * Stored as text in yyyy-MM-dd HH:mm:ss.SSS form rather than as a number.
     */
    @JsonProperty("cwritedate")
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @JsonProperty("iversion")
    @DatabaseField(columnName = C_VERSION)
    private long version;
    @JsonProperty("operatortype")
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    public AntCashNow() {
    }

    /**
     * Reads in writeToParcel's order with updateTime last; a null updateTime was written as 0, so
     * it comes back as new Date(0), the epoch, not as null.
     */
    protected AntCashNow(Parcel in) {
        fundId = in.readString();
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        quota = in.readDouble();
        repayDate = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
    }

    /**
     * Takes the key and user id from an existing fund account, so the account must not be null;
     * the other fields keep their defaults, such as repayDate 10.
     */
    public AntCashNow(FundAccount fundAccount) {
        this.fundId = fundAccount.getFundId();
        this.fundAccount = fundAccount;
        this.userId = fundAccount.getUserId();
    }

    public static final Creator<AntCashNow> CREATOR = new Creator<AntCashNow>() {
        @Override
        public AntCashNow createFromParcel(Parcel in) {
            return new AntCashNow(in);
        }

        @Override
        public AntCashNow[] newArray(int size) {
            return new AntCashNow[size];
        }
    };

    /**
     * Writes the two foreign links as the id fields cfundid and cremindid, with writeMore adding
     * the separator between them. fundAccount must be set, while a missing remind is written as
     * JSON null.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField("cfundid");
        stream.writeVal(fundAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField("cremindid");
        stream.writeVal(remind == null ? null : remind.getRemindId());
    }

    /**
     * Rebuilds the links from JSON ids as objects that carry only the id; a null fundId leaves
     * both fundId and fundAccount null, and a null remindId leaves remind null.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty("cfundid") String fundId, @JsonProperty("cremindid") String remindId) {
        this.fundAccount = fundId == null ? null : new FundAccount(fundId);
        this.fundId = fundId;
        this.remind = remindId == null ? null : new Remind(remindId);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundId);
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userId);
        dest.writeDouble(quota);
        dest.writeInt(repayDate);
        dest.writeParcelable(remind, flags);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    public String get_id() {
        return fundId;
    }

    public void set_id(String id) {
        this.fundId = id;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    /**
     * Keeps fundId in step with the account, so passing null throws a NullPointerException here.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        this.fundId = fundAccount.getFundId();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getRepayDate() {
        return repayDate;
    }

    /**
     * The 1 to 28 range is checked by lint only, not at run time, so other values are still
     * stored.
     */
    public void setRepayDate(@IntRange(from = 1, to = 28) int repayDate) {
        this.repayDate = repayDate;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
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

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; the fund and
     * the remind are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_ant_cash_now", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Unlike the outer class, the key is written to JSON here as _id, and repayDate keeps the
         * same default of 10.
         */
        @DatabaseField(id = true, columnName = C_ID)
        @JsonProperty("_id")
        public String fundId;
        @DatabaseField(columnName = C_FUND_ID, canBeNull = false)
        @JsonProperty("cfundid")
        public String fundAccount;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = C_QUOTA)
        @JsonProperty("iquota")
        public double quota;
        @DatabaseField(columnName = C_REPAY_DATE, defaultValue = "10")
        @JsonProperty("crepaydate")
        public int repayDate = 10;
        @DatabaseField(columnName = C_REMIND_ID)
        @JsonProperty("cremindid")
        public String remind;
        @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty("operatortype")
        public int operationType;
    }
}
