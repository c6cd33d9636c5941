/*
 * Maps one row of the bk_house_loan table through ORMLite and carries it between Android
 * components as a Parcelable. The outer class holds the fund account and the reminder as foreign
 * objects that ORMLite loads one level deep. The nested Raw class maps the same table and columns
 * flat, with the linked rows as id strings and JSON property names equal to the column names, so a
 * row can be moved as JSON without loading what it links to. The Parcel constructor and
 * writeToParcel must handle the fields in one identical order, and both carry each Date as epoch
 * milliseconds with -1 standing for null.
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
 * A house loan on a fund account, commercial and/or provident fund part.
 */
@DatabaseTable(tableName = "bk_house_loan", daoClass = JZDao.class)
public class HouseLoan implements Parcelable {

    /**
     * Primary key. The FundAccount constructor copies the account's fund id into it, so a loan
     * built that way shares its key with its fund account, and there can be at most one such loan
     * row per account.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;
    /**
     * The column stores only the account's id. On each load, ORMLite queries the FundAccount row
     * and fills it in, but stops after one level, so that account's own foreign fields are not
     * refreshed in turn.
     */
    @DatabaseField(columnName = "cfundid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "cuserid")
    private String userid;
    @DatabaseField(columnName = "chousename")
    private String housename;
    /**
     * Stored as an int while the other money fields are doubles, so a fractional house value
     * cannot be held here.
     */
    @DatabaseField(columnName = "ihousevaluation")
    private int housevaluation;
    @DatabaseField(columnName = "iloanbalance")
    private double loanbalance;
    @DatabaseField(columnName = "iloannumber")
    private int loannumber;
    @DatabaseField(columnName = "loantype")
    private int loanType;
    @DatabaseField(columnName = "loanyear")
    private int loanyear;
    @DatabaseField(columnName = "commercialmoney")
    private double commercialmoney;
    @DatabaseField(columnName = "commercialinterest")
    private double commercialinterst;
    @DatabaseField(columnName = "providentmoney")
    private double providentmoney;
    @DatabaseField(columnName = "providentinterest")
    private double providentinterest;
    /**
     * DATE_STRING with a day-only pattern keeps just the calendar day, so any time of day in this
     * Date is lost on a save and reload.
     */
    @DatabaseField(columnName = "interestdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date interestdate;
    @DatabaseField(columnName = "irepaymentdate")
    private int repaymentdate;
    @DatabaseField(columnName = "irepaymenttype")
    private int repaymenttype;
    @DatabaseField(columnName = "ifirstrepaymentmoney")
    private double firstRepaymentMoney;
    @DatabaseField(columnName = "issettle")
    private int isSettle;
    /**
     * Foreign reminder, loaded the same way as the fund account: only its id is in this row, and
     * one level is refreshed on load.
     */
    @DatabaseField(columnName = "remindid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Remind remind;
    /**
     * Unlike interestdate, this is written down to milliseconds, so a reload keeps the full
     * timestamp.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long iversion;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public HouseLoan() {
    }

    /**
     * Derives the key and owner from the account, so fundAccount must not be null. The loan's id
     * and userid then match those of its account.
     */
    public HouseLoan(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        this.id = fundAccount.getFundId();
        this.userid = fundAccount.getUserId();
    }

    public void setHousevaluation(int housevaluation) {
        this.housevaluation = housevaluation;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getHousename() {
        return housename;
    }

    public void setHousename(String housename) {
        this.housename = housename;
    }

    public int getHousevaluation() {
        return housevaluation;
    }

    public void setLoanbalance(double loanbalance) {
        this.loanbalance = loanbalance;
    }

    public int getLoannumber() {
        return loannumber;
    }

    public void setLoannumber(int loannumber) {
        this.loannumber = loannumber;
    }

    public int getLoanType() {
        return loanType;
    }

    public void setLoanType(int loanType) {
        this.loanType = loanType;
    }

    public int getLoanyear() {
        return loanyear;
    }

    public void setLoanyear(int loanyear) {
        this.loanyear = loanyear;
    }

    public double getCommercialmoney() {
        return commercialmoney;
    }

    public void setCommercialmoney(double commercialmoney) {
        this.commercialmoney = commercialmoney;
    }

    public double getCommercialinterst() {
        return commercialinterst;
    }

    public void setCommercialinterst(double commercialinterst) {
        this.commercialinterst = commercialinterst;
    }

    public double getProvidentmoney() {
        return providentmoney;
    }

    public void setProvidentmoney(double providentmoney) {
        this.providentmoney = providentmoney;
    }

    public double getProvidentinterest() {
        return providentinterest;
    }

    public void setProvidentinterest(double providentinterest) {
        this.providentinterest = providentinterest;
    }

    public Date getInterestdate() {
        return interestdate;
    }

    public void setInterestdate(Date interestdate) {
        this.interestdate = interestdate;
    }

    public int getRepaymentdate() {
        return repaymentdate;
    }

    public void setRepaymentdate(int repaymentdate) {
        this.repaymentdate = repaymentdate;
    }

    public int getRepaymenttype() {
        return repaymenttype;
    }

    public void setRepaymenttype(int repaymenttype) {
        this.repaymenttype = repaymenttype;
    }

    public double getFirstRepaymentMoney() {
        return firstRepaymentMoney;
    }

    public void setFirstRepaymentMoney(double firstRepaymentMoney) {
        this.firstRepaymentMoney = firstRepaymentMoney;
    }

    public int getIsSettle() {
        return isSettle;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setIversion(long iversion) {
        this.iversion = iversion;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Rebuilds a loan from a Parcel that writeToParcel filled. Each read must sit at the same
     * position as its write; a field added to one side and not the other shifts every later value.
     */
    protected HouseLoan(Parcel in) {
        id = in.readString();
        // Uses FundAccount's class loader so the nested Parcelable can be found. A null that
        // writeParcelable wrote comes back as null.
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        userid = in.readString();
        housename = in.readString();
        housevaluation = in.readInt();
        loanbalance = in.readDouble();
        loannumber = in.readInt();
        loanType = in.readInt();
        loanyear = in.readInt();
        commercialmoney = in.readDouble();
        commercialinterst = in.readDouble();
        providentmoney = in.readDouble();
        providentinterest = in.readDouble();
        // -1 is the null marker that writeToParcel puts out. Any other value, 0 included, becomes
        // a Date at that many milliseconds after the epoch.
        long interest = in.readLong();
        interestdate = interest == -1 ? null : new Date(interest);
        repaymentdate = in.readInt();
        repaymenttype = in.readInt();
        firstRepaymentMoney = in.readDouble();
        isSettle = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        long write = in.readLong();
        // Decoded the same way as interestdate: -1 gives null, and any other value gives a Date.
        writeDate = write == -1 ? null : new Date(write);
        iversion = in.readLong();
        operatorType = in.readInt();
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them. The nested account
     * and reminder go through writeParcelable with the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userid);
        dest.writeString(housename);
        dest.writeInt(housevaluation);
        dest.writeDouble(loanbalance);
        dest.writeInt(loannumber);
        dest.writeInt(loanType);
        dest.writeInt(loanyear);
        dest.writeDouble(commercialmoney);
        dest.writeDouble(commercialinterst);
        dest.writeDouble(providentmoney);
        dest.writeDouble(providentinterest);
        // A null date is encoded as -1, so the reader can tell null from a real time; otherwise
        // the epoch milliseconds are written.
        dest.writeLong(interestdate == null ? -1 : interestdate.getTime());
        dest.writeInt(repaymentdate);
        dest.writeInt(repaymenttype);
        dest.writeDouble(firstRepaymentMoney);
        dest.writeInt(isSettle);
        dest.writeParcelable(remind, flags);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
        dest.writeLong(iversion);
        dest.writeInt(operatorType);
    }

    /**
     * 0 tells the platform that the parcel contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR. createFromParcel delegates to the protected
     * Parcel constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<HouseLoan> CREATOR = new Creator<HouseLoan>() {
        @Override
        public HouseLoan createFromParcel(Parcel in) {
            return new HouseLoan(in);
        }

        @Override
        public HouseLoan[] newArray(int size) {
            return new HouseLoan[size];
        }
    };

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_house_loan", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "_id", id = true)
        @JsonProperty("_id")
        public String _id;
        /**
         * Holds the fund account id as a plain string, which is the same value the outer class's
         * foreign field stores in cfundid.
         */
        @DatabaseField(columnName = "cfundid")
        @JsonProperty("cfundid")
        public String fundAccount;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userid;
        @DatabaseField(columnName = "chousename")
        @JsonProperty("chousename")
        public String housename;
        @DatabaseField(columnName = "ihousevaluation")
        @JsonProperty("ihousevaluation")
        public int housevaluation;
        @DatabaseField(columnName = "iloanbalance")
        @JsonProperty("iloanbalance")
        public double loanbalance;
        @DatabaseField(columnName = "iloannumber")
        @JsonProperty("iloannumber")
        public int loannumber;
        @DatabaseField(columnName = "loantype")
        @JsonProperty("loantype")
        public int loanType;
        @DatabaseField(columnName = "loanyear")
        @JsonProperty("loanyear")
        public int loanyear;
        @DatabaseField(columnName = "commercialmoney")
        @JsonProperty("commercialmoney")
        public double commercialmoney;
        @DatabaseField(columnName = "commercialinterest")
        @JsonProperty("commercialinterest")
        public double commercialinterst;
        @DatabaseField(columnName = "providentmoney")
        @JsonProperty("providentmoney")
        public double providentmoney;
        @DatabaseField(columnName = "providentinterest")
        @JsonProperty("providentinterest")
        public double providentinterest;
        /**
         * The format must match the outer class's interestdate mapping, so both mappings write and
         * parse the same day string for this column.
         */
        @DatabaseField(columnName = "interestdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("interestdate")
        public Date interestdate;
        @DatabaseField(columnName = "irepaymentdate")
        @JsonProperty("irepaymentdate")
        public int repaymentdate;
        @DatabaseField(columnName = "irepaymenttype")
        @JsonProperty("irepaymenttype")
        public int repaymenttype;
        @DatabaseField(columnName = "ifirstrepaymentmoney")
        @JsonProperty("ifirstrepaymentmoney")
        public double firstRepaymentMoney;
        @DatabaseField(columnName = "issettle")
        @JsonProperty("issettle")
        public int isSettle;
        /**
         * The reminder's id as a string, with no lookup of the Remind row.
         */
        @DatabaseField(columnName = "remindid")
        @JsonProperty("remindid")
        public String remind;
        /**
         * The same millisecond format as the outer mapping, so timestamps written by either
         * mapping read back equal.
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
