/*
 * Maps one money record in bk_user_charge through ORMLite and makes it Parcelable for passing
 * between Android components. The stored columns travel through a Parcel in one fixed order that
 * the Parcel constructor and writeToParcel share, and clone reuses that round trip to copy a
 * record. The member split list and the UserBillType are transient: they are not columns and are
 * not parcelled, so they live only on the instance and clone carries them over by hand.
 * setUserBillType keeps billId in step with the chosen category, and Raw maps the same table with
 * flat public fields and JSON names.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One record (charge) of money in or out. ichargetype tells what made it (0 a plain record, 1 an automatic one, and so on) and cid the id of that source; bill ids shorter than four characters are the special built-in bills.
 */
@DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
public class UserCharge implements Parcelable {

    /**
     * Primary key not generated by the database, so it must be set before the row is created.
     */
    @DatabaseField(columnName = "ichargeid", id = true)
    private String chargeId;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    /**
     * Stores the FundAccount id; ORMLite loads that row one level deep when this record is read.
     */
    @DatabaseField(columnName = "ifunsid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;
    /**
     * Only the day is stored, so any time of day on this Date is lost on write and the value reads
     * back at the start of that day.
     */
    @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cimgurl")
    private String imgUrl;
    @DatabaseField(columnName = "cthumburl")
    private String imgThumbUrl;
    @DatabaseField(columnName = "caudiourl")
    private String audioUrl;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    /**
     * Unlike the bill date, this and the write time keep milliseconds.
     */
    @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date clientAddDate;
    @DatabaseField(columnName = "cdetaildate")
    private String detailTime;
    @DatabaseField(columnName = "ichargetype")
    private int type;
    @DatabaseField(columnName = "cid")
    private String typeId;
    @DatabaseField(columnName = "ireorganizetype")
    private int organizeType;
    @DatabaseField(columnName = "caddress")
    private String address;
    @DatabaseField(columnName = "clnglat")
    private String lngLat;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    private transient ArrayList<MemberCharge> memberCharges;
    private transient UserBillType userBillType;

    public UserCharge() {
    }

    /**
     * Reads in the same order writeToParcel writes; a field moved on one side only shifts every
     * later value.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        money = in.readDouble();
        billId = in.readString();
        // Pairs with writeParcelable below, which writes the class name first; the FundAccount
        // class loader lets that class be found, and a null account comes back as null.
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        // -1 marks a null date here and for the two other dates below.
        long dateTime = in.readLong();
        date = dateTime == -1 ? null : new Date(dateTime);
        memo = in.readString();
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        audioUrl = in.readString();
        userId = in.readString();
        booksId = in.readString();
        long clientAddDateTime = in.readLong();
        clientAddDate = clientAddDateTime == -1 ? null : new Date(clientAddDateTime);
        detailTime = in.readString();
        type = in.readInt();
        typeId = in.readString();
        organizeType = in.readInt();
        address = in.readString();
        lngLat = in.readString();
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeDouble(money);
        dest.writeString(billId);
        // flags are passed on so the account is written under the same rules as this record.
        dest.writeParcelable(fundAccount, flags);
        // Null dates become -1, matching the checks in the Parcel constructor.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(memo);
        dest.writeString(imgUrl);
        dest.writeString(imgThumbUrl);
        dest.writeString(audioUrl);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeLong(clientAddDate == null ? -1 : clientAddDate.getTime());
        dest.writeString(detailTime);
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeInt(organizeType);
        dest.writeString(address);
        dest.writeString(lngLat);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Only the key is set; everything else keeps its default, including money 0 and type 0.
     */
    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Sets the key and ownership fields only; money, date and sync columns stay at their defaults.
     */
    public UserCharge(String chargeId, String userId, FundAccount fundAccount, String billId, String booksId) {
        this.chargeId = chargeId;
        this.userId = userId;
        this.fundAccount = fundAccount;
        this.billId = billId;
        this.booksId = booksId;
    }

    /**
     * A copy of the row's fields; the member split is copied into a new list.
     */
    @Override
    public UserCharge clone() {
        // Takes a Parcel from Android's pool; the finally block returns it with recycle even if
        // the copy fails.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinds to the start so the constructor reads what was just written instead of
            // hitting the end of the data.
            parcel.setDataPosition(0);
            // The copy gets its own FundAccount instance, rebuilt from the Parcel rather than
            // shared.
            UserCharge copy = new UserCharge(parcel);
            // The category object is shared with the source, not copied.
            copy.userBillType = userBillType;
            // Only the list is new; the MemberCharge objects in it are the same ones, so changing
            // one shows in both records.
            copy.memberCharges = memberCharges == null ? null : new ArrayList<>(memberCharges);
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Same length rule as UserBillType.isSpecialBill: "5" gives true, "1001" false, null false.
     */
    public boolean isSpecialTypeCharge() {
        return billId != null && billId.length() < 4;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Null stays null, and an ArrayList is kept as the very instance passed, so later changes by
     * the caller show here. Any other List, such as one from Arrays.asList, is copied into a new
     * ArrayList.
     */
    public void setMemberCharges(List<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges == null || memberCharges instanceof ArrayList
                ? (ArrayList<MemberCharge>) memberCharges : new ArrayList<>(memberCharges);
    }

    public void setAccountBook(AccountBook book) {
        // A null book clears booksId instead of throwing.
        this.booksId = book == null ? null : book.getBooksId();
    }

    public void setUser(User user) {
        // A null user clears userId instead of throwing.
        this.userId = user == null ? null : user.getUserId();
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getMoney() {
        return money;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public Date getDate() {
        return date;
    }

    public String getMemo() {
        return memo;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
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

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setOrganizeType(int organizeType) {
        this.organizeType = organizeType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLngLat() {
        return lngLat;
    }

    public void setLngLat(String lngLat) {
        this.lngLat = lngLat;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public long getVersion() {
        return version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public ArrayList<MemberCharge> getMemberCharges() {
        // Returns the stored list itself, not a copy, and null when none was set.
        return memberCharges;
    }

    public UserBillType getUserBillType() {
        return userBillType;
    }

    /** The record's category; a category given also sets the record's bill id (the form checks that id). */
    public void setUserBillType(UserBillType userBillType) {
        // A null category clears the object but leaves billId as it was.
        this.userBillType = userBillType;
        if (userBillType != null) {
            billId = userBillType.getBillId();
        }
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Every Raw field maps the same column as its counterpart above, so both classes read and
         * write the same rows.
         */
        @DatabaseField(columnName = "ichargeid", id = true)
        @JsonProperty("ichargeid")
        public String chargeId;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double money;
        @DatabaseField(columnName = "ibillid")
        @JsonProperty("ibillid")
        public String billId;
        /**
         * Same ifunsid column the outer class fills with the FundAccount id, held here as that id
         * string.
         */
        @DatabaseField(columnName = "ifunsid")
        @JsonProperty("ifunsid")
        public String fundAccount;
        /**
         * Day-only format as above, so Raw loses the time of day too.
         */
        @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cbilldate")
        public Date date;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "cimgurl")
        @JsonProperty("cimgurl")
        public String imgUrl;
        @DatabaseField(columnName = "cthumburl")
        @JsonProperty("cthumburl")
        public String imgThumbUrl;
        @DatabaseField(columnName = "caudiourl")
        @JsonProperty("caudiourl")
        public String audioUrl;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("clientadddate")
        public Date clientAddDate;
        @DatabaseField(columnName = "cdetaildate")
        @JsonProperty("cdetaildate")
        public String detailTime;
        @DatabaseField(columnName = "ichargetype")
        @JsonProperty("ichargetype")
        public int type;
        @DatabaseField(columnName = "cid")
        @JsonProperty("cid")
        public String typeId;
        @DatabaseField(columnName = "ireorganizetype")
        @JsonProperty("ireorganizetype")
        public int organizeType;
        @DatabaseField(columnName = "caddress")
        @JsonProperty("caddress")
        public String address;
        @DatabaseField(columnName = "clnglat")
        @JsonProperty("clnglat")
        public String lngLat;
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
