/*
 * Maps the bk_charge_period_config table twice. AutoConfig is the app's view, with the fund
 * account loaded as a foreign object, and the nested Raw is the flat view used by sync, with every
 * column as a plain value under its JSON column name. The outer class also travels between Android
 * components as a Parcelable, writing its fields in one fixed order that createFromParcel reads
 * back in the same order. updateUserCharge is how a config's values reach the charges generated
 * from it.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A repeating record: on every cycle from cbilldate a charge is generated from it.
 */
@DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
public class AutoConfig implements Parcelable {
    /**
     * Rebuilds an AutoConfig from a parcel made by writeToParcel. Each read must take the same
     * type at the same position as its matching write, so a new field has to be added at the same
     * place in both.
     */
    public static final Creator<AutoConfig> CREATOR = new Creator<AutoConfig>() {
        @Override
        public AutoConfig createFromParcel(Parcel in) {
            AutoConfig config = new AutoConfig();
            config.configId = in.readString();
            config.userId = in.readString();
            config.booksId = in.readString();
            config.billId = in.readString();
            // The fund account is its own Parcelable, so its class loader is passed to rebuild it;
            // a null account written by writeParcelable comes back null.
            config.fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
            config.cycle = in.readInt();
            // The dates and the money are written as Serializable, which keeps null apart from a
            // value. A plain double would have turned a missing amount into 0.
            config.date = (Date) in.readSerializable();
            config.endDate = (Date) in.readSerializable();
            config.money = (Double) in.readSerializable();
            config.memo = in.readString();
            config.imageUrl = in.readString();
            config.memberIds = in.readString();
            // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
            config.remind = in.readInt() == 1;
            config.state = in.readInt();
            // updateTime and userBillType are not in the parcel, so an object rebuilt here has
            // them null.
            config.version = in.readLong();
            config.operationType = in.readInt();
            return config;
        }

        @Override
        public AutoConfig[] newArray(int size) {
            return new AutoConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(configId);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeString(billId);
        // The flags are passed on, so the nested account is written under the same conditions as
        // this object.
        dest.writeParcelable(fundAccount, flags);
        dest.writeInt(cycle);
        dest.writeSerializable(date);
        dest.writeSerializable(endDate);
        dest.writeSerializable(money);
        dest.writeString(memo);
        dest.writeString(imageUrl);
        dest.writeString(memberIds);
        dest.writeInt(remind ? 1 : 0);
        dest.writeInt(state);
        dest.writeLong(version);
        dest.writeInt(operationType);
    }


    @DatabaseField(columnName = "iconfigid", id = true)
    private String configId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    /**
     * Only the account's id is stored in ifunsid. foreignAutoRefresh loads the FundAccount row
     * when this config is read, and the limit of one level stops the account's own foreign fields
     * from being loaded in turn.
     */
    @DatabaseField(columnName = "ifunsid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "itype")
    private int cycle;
    /**
     * Stored as yyyy-MM-dd text, so the time of day is dropped: a date at 18:30 comes back at
     * midnight of the same day after a save and reload.
     */
    @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;
    @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    @DatabaseField(columnName = "imoney")
    private Double money;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cimgurl")
    private String imageUrl;
    @DatabaseField(columnName = "cmemberids")
    private String memberIds;
    @DatabaseField(columnName = "iremind")
    private boolean remind;
    @DatabaseField(columnName = "istate")
    private int state;
    /**
     * Kept to the millisecond, unlike the two day-only dates above.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    private transient UserBillType userBillType;

    public AutoConfig() {
    }

    /**
     * Cycle values 0 to 6 pick their name from the given list; other values have none.
     */
    public static String getCycleString(int cycle, String[] cycleNames) {
        // The valid range comes from the list's length. With seven names, cycles 0 to 6 map to a
        // name, while -1 or 7 return an empty string instead of throwing.
        if (cycle < 0 || cycle >= cycleNames.length) {
            return "";
        }
        return cycleNames[cycle];
    }

    /**
     * Copies what a generated charge takes from this config.
     */
    public void updateUserCharge(UserCharge charge) {
        // Only these seven values are copied; the charge's id, date and other fields stay as the
        // caller set them.
        charge.setUserId(userId);
        charge.setBooksId(booksId);
        charge.setBillId(billId);
        charge.setFundAccount(fundAccount);
        // A config without an amount gives the charge 0: a null money becomes 0, while 12.5 is
        // copied as 12.5.
        charge.setMoney(money == null ? 0 : money);
        charge.setMemo(memo);
        charge.setImgUrl(imageUrl);
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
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

    public String getBillId() {
        return billId;
    }

    public int getCycle() {
        return cycle;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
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

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Double getMoney() {
        return money;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public boolean getRemind() {
        return remind;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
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

    public UserBillType getUserBillType() {
        return userBillType;
    }

    public void setUserBillType(UserBillType userBillType) {
        this.userBillType = userBillType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
    public static class Raw {
        /**
         * The id column is the same as in the outer class, so both mappings read and write the
         * same rows.
         */
        @DatabaseField(columnName = "iconfigid", id = true)
        @JsonProperty("iconfigid")
        public String configId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "ibillid")
        @JsonProperty("ibillid")
        public String billId;
        /**
         * Here the account is a plain id string, the same value AutoConfig keeps in the ifunsid
         * column behind its foreign object.
         */
        @DatabaseField(columnName = "ifunsid")
        @JsonProperty("ifunsid")
        public String fundAccount;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int cycle;
        @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cbilldate")
        public Date date;
        @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cenddate")
        public Date endDate;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public Double money;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "cimgurl")
        @JsonProperty("cimgurl")
        public String imageUrl;
        @DatabaseField(columnName = "cmemberids")
        @JsonProperty("cmemberids")
        public String memberIds;
        @DatabaseField(columnName = "iremind")
        @JsonProperty("iremind")
        public boolean remind;
        @DatabaseField(columnName = "istate")
        @JsonProperty("istate")
        public int state;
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
