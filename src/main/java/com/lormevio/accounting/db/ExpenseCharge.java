/*
 * Maps one row of bk_expense_charge two ways: as an ORMLite entity whose project, pay account,
 * settle account and remind are loaded as nested objects, and as the nested Raw class, which
 * carries the same columns under JsonProperty names equal to the column names. The entity is also
 * Parcelable, so it can be passed between Android components. For that, writeToParcel and the
 * Parcel constructor must agree on one fixed field order, and dates travel as epoch milliseconds
 * with -1 standing for null. Getters and setters only read and assign fields, except setMoney,
 * which turns null into zero.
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
 * An expense paid in advance from one account and settled (iend 1) into another later.
 */
@DatabaseTable(tableName = "bk_expense_charge", daoClass = JZDao.class)
public class ExpenseCharge implements Parcelable {

    /**
     * Primary key supplied by the code rather than generated (id = true), so it has to be set
     * before the row is created, for example through the String constructor or setId.
     */
    @DatabaseField(columnName = "ecid", id = true)
    private String id;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Stored as the project's id. With foreignAutoRefresh, ORMLite loads the whole project row
     * when this charge is read, and maxForeignAutoRefreshLevel 1 keeps it from also refreshing
     * that project's own foreign fields.
     */
    @DatabaseField(columnName = "projectid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private ExpenseProject project;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    /**
     * Kept as a primitive double, so an amount can never be null here; setMoney maps a null input
     * to 0.
     */
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    /**
     * Account the charge is paid from. Like settleFund and remind, it is written as its id and
     * refreshed one level deep on load.
     */
    @DatabaseField(columnName = "ifundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount payFund;
    /**
     * Saved as a yyyy-MM-dd string, so any time of day on the Date is dropped on write and comes
     * back as midnight of that day.
     */
    @DatabaseField(columnName = "paydate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date payDate;
    @DatabaseField(columnName = "settlefundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount settleFund;
    @DatabaseField(columnName = "settledate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date settleDate;
    @DatabaseField(columnName = "iend")
    private int iEnd;
    @DatabaseField(columnName = "remindid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    /**
     * Client add time kept as a raw long, unlike writeDate, which is stored as a string with
     * millisecond precision.
     */
    @DatabaseField(columnName = "cclientdate")
    private long addDate;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public ExpenseCharge() {
    }

    public ExpenseCharge(String id) {
        this.id = id;
    }

    /**
     * Rebuilds a charge from a Parcel. A Parcel has no field names, so each read must match the
     * type and position of its write in writeToParcel; one misplaced read shifts every value after
     * it.
     */
    protected ExpenseCharge(Parcel in) {
        id = in.readString();
        userId = in.readString();
        // Nested parcelables are read with their own class loader. A null written by
        // writeParcelable reads back as null, so a charge without a project or account survives
        // the round trip.
        project = in.readParcelable(ExpenseProject.class.getClassLoader());
        billId = in.readString();
        money = in.readDouble();
        memo = in.readString();
        payFund = in.readParcelable(FundAccount.class.getClassLoader());
        payDate = readDate(in);
        settleFund = in.readParcelable(FundAccount.class.getClassLoader());
        settleDate = readDate(in);
        iEnd = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        addDate = in.readLong();
        writeDate = readDate(in);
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
     * The order of these writes is the parcel layout the Parcel constructor reads back; a new
     * field has to be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeParcelable(project, flags);
        dest.writeString(billId);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeParcelable(payFund, flags);
        writeDate(dest, payDate);
        dest.writeParcelable(settleFund, flags);
        writeDate(dest, settleDate);
        dest.writeInt(iEnd);
        dest.writeParcelable(remind, flags);
        dest.writeLong(addDate);
        writeDate(dest, writeDate);
        dest.writeLong(version);
        dest.writeInt(operatorType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild charges, including charges nested
     * inside other parcels.
     */
    public static final Creator<ExpenseCharge> CREATOR = new Creator<ExpenseCharge>() {
        @Override
        public ExpenseCharge createFromParcel(Parcel in) {
            return new ExpenseCharge(in);
        }

        @Override
        public ExpenseCharge[] newArray(int size) {
            return new ExpenseCharge[size];
        }
    };

    public int getOperatorType() {
        return operatorType;
    }

    /**
     * Takes a boxed Double so callers can pass a possibly null value. Null becomes 0, and any
     * other value is unboxed; for example, setMoney(null) followed by getMoney() gives 0.0.
     */
    public void setMoney(Double money) {
        this.money = money == null ? 0 : money;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ExpenseProject getProject() {
        return project;
    }

    public void setProject(ExpenseProject project) {
        this.project = project;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public double getMoney() {
        return money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public FundAccount getPayFund() {
        return payFund;
    }

    public void setPayFund(FundAccount payFund) {
        this.payFund = payFund;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public FundAccount getSettleFund() {
        return settleFund;
    }

    public void setSettleFund(FundAccount settleFund) {
        this.settleFund = settleFund;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public int getiEnd() {
        return iEnd;
    }

    public void setiEnd(int iEnd) {
        this.iEnd = iEnd;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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
    @DatabaseTable(tableName = "bk_expense_charge", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Shares table and column names with the entity, so a row written through one class can be
         * read through the other; only the key field is renamed, to chargeId.
         */
        @DatabaseField(columnName = "ecid", id = true)
        @JsonProperty("ecid")
        public String chargeId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Holds only the project id, which the entity resolves into a full ExpenseProject.
         */
        @DatabaseField(columnName = "projectid")
        @JsonProperty("projectid")
        public String project;
        @DatabaseField(columnName = "ibillid")
        @JsonProperty("ibillid")
        public String billId;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double money;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "ifundid")
        @JsonProperty("ifundid")
        public String payFund;
        /**
         * Same yyyy-MM-dd string storage as in the entity, so both classes read and write this
         * column in the same way.
         */
        @DatabaseField(columnName = "paydate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("paydate")
        public Date payDate;
        @DatabaseField(columnName = "settlefundid")
        @JsonProperty("settlefundid")
        public String settleFund;
        @DatabaseField(columnName = "settledate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("settledate")
        public Date settleDate;
        @DatabaseField(columnName = "iend")
        @JsonProperty("iend")
        public int iEnd;
        @DatabaseField(columnName = "remindid")
        @JsonProperty("remindid")
        public String remind;
        @DatabaseField(columnName = "cclientdate")
        @JsonProperty("cclientdate")
        public long addDate;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date writeDate;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operatorType;
    }
}
