/*
 * Holds a repeating transfer from one fund account to another as a row of bk_transfer_cycle. It
 * stores money and poundage, a cycle type, start and end dates and a state. ORMLite stores each
 * account as its id and loads it back as a full FundAccount, one level deep. The nested Raw class
 * maps the same columns as plain id strings under JSON names for sync. The class also travels as a
 * Parcelable. The Parcel constructor must read the fields in the order writeToParcel writes them,
 * and readDate and writeDate carry null dates as -1.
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
 * A repeating transfer between two accounts.
 */
@DatabaseTable(tableName = "bk_transfer_cycle", daoClass = JZDao.class)
public class TransferCycle implements Parcelable {

    /**
     * The string key of the row; with id = true, ORMLite updates and deletes rows by it.
     */
    @DatabaseField(columnName = "icycleid", id = true)
    private String cycleId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * The column holds only the account id. With foreignAutoRefresh, ORMLite loads the whole
     * FundAccount when this row is read, but stops at one level, so that account's own foreign
     * fields hold only their ids.
     */
    @DatabaseField(columnName = "ctransferoutaccountid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount outAccount;
    /**
     * Loaded the same way as outAccount, from its own id column.
     */
    @DatabaseField(columnName = "ctransferinaccountid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount inAccount;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "ipoundage")
    private double poundage;
    @DatabaseField(columnName = "icycletype")
    private int cycleType;
    /**
     * Stored as a day-only date string, so any time of day set on startDate is not kept once the
     * row is saved and read again.
     */
    @DatabaseField(columnName = "cbegindate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "istate")
    private int state;
    /**
     * Stored with milliseconds, unlike the two cycle dates, which keep only the day.
     */
    @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addTime;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public TransferCycle() {
    }

    /**
     * Sets only the key; all other fields stay null or 0 until set.
     */
    public TransferCycle(String cycleId) {
        this.cycleId = cycleId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to either
     * method has to be mirrored in the other.
     */
    protected TransferCycle(Parcel in) {
        cycleId = in.readString();
        userId = in.readString();
        // The class loader lets the Parcel find FundAccount's CREATOR. A null written by
        // writeParcelable comes back as null.
        outAccount = in.readParcelable(FundAccount.class.getClassLoader());
        inAccount = in.readParcelable(FundAccount.class.getClassLoader());
        money = in.readDouble();
        poundage = in.readDouble();
        cycleType = in.readInt();
        startDate = readDate(in);
        endDate = readDate(in);
        memo = in.readString();
        state = in.readInt();
        addTime = readDate(in);
        updateTime = readDate(in);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * Turns the -1 marker back into null. Any other value is taken as milliseconds since the
     * epoch.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * Writes -1 for a null date so readDate can restore it. For example, a null endDate goes out
     * as -1 and comes back as null.
     */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    public static final Creator<TransferCycle> CREATOR = new Creator<TransferCycle>() {
        @Override
        public TransferCycle createFromParcel(Parcel in) {
            return new TransferCycle(in);
        }

        @Override
        public TransferCycle[] newArray(int size) {
            return new TransferCycle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cycleId);
        dest.writeString(userId);
        // A null account is allowed here, since writeParcelable writes a null marker that
        // readParcelable returns as null.
        dest.writeParcelable(outAccount, flags);
        dest.writeParcelable(inAccount, flags);
        dest.writeDouble(money);
        dest.writeDouble(poundage);
        dest.writeInt(cycleType);
        writeDate(dest, startDate);
        writeDate(dest, endDate);
        dest.writeString(memo);
        dest.writeInt(state);
        writeDate(dest, addTime);
        writeDate(dest, updateTime);
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    /**
     * Copies only the id from the given user, or clears it when the user is null; the User object
     * itself is not kept.
     */
    public void setUser(User user) {
        this.userId = user == null ? null : user.getUserId();
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getOutAccount() {
        return outAccount;
    }

    public void setOutAccount(FundAccount outAccount) {
        this.outAccount = outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public void setInAccount(FundAccount inAccount) {
        this.inAccount = inAccount;
    }

    public int getCycleType() {
        return cycleType;
    }

    public void setCycleType(int cycleType) {
        this.cycleType = cycleType;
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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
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
    @DatabaseTable(tableName = "bk_transfer_cycle", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Raw shares the table and key with the outer class. A column change made in one mapping
         * has to be made in the other.
         */
        @DatabaseField(columnName = "icycleid", id = true)
        @JsonProperty("icycleid")
        public String cycleId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Holds the account id as text, the same value the outer class keeps in this column for
         * outAccount.
         */
        @DatabaseField(columnName = "ctransferoutaccountid")
        @JsonProperty("ctransferoutaccountid")
        public String outAccount;
        @DatabaseField(columnName = "ctransferinaccountid")
        @JsonProperty("ctransferinaccountid")
        public String inAccount;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double money;
        @DatabaseField(columnName = "ipoundage")
        @JsonProperty("ipoundage")
        public double poundage;
        @DatabaseField(columnName = "icycletype")
        @JsonProperty("icycletype")
        public int cycleType;
        /**
         * Uses the same day-only format as the outer class, so both mappings read the same stored
         * text.
         */
        @DatabaseField(columnName = "cbegindate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cbegindate")
        public Date startDate;
        @DatabaseField(columnName = "cenddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cenddate")
        public Date endDate;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "istate")
        @JsonProperty("istate")
        public int state;
        @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("clientadddate")
        public Date addTime;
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
