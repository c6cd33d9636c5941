/*
 * Represents one row of bk_fund_info in two forms and lets it cross Android component boundaries.
 * The outer class is the app-side record. The ORM fills its fields and loads the parent kind as a
 * nested object, and the Parcel constructor and writeToParcel copy every field in one fixed order,
 * with the parent carried as a nested parcel. Static checks classify an account by its parent id.
 * Raw maps the same columns as public fields with JSON names and holds the parent as its id
 * string. The two forms must keep the same column names, defaults and date formats.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * A fund account (cash, card, loan ...). Rows without a user are the account kinds; a user account points at its kind through cparent.
 */
@DatabaseTable(tableName = "bk_fund_info", daoClass = JZDao.class)
public class FundAccount implements Parcelable {

    @DatabaseField(columnName = "cfundid", id = true)
    private String fundId;
    @DatabaseField(columnName = "cacctname")
    private String accountName;
    @DatabaseField(columnName = "cmemo")
    private String accountMemo;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "ccoloricon")
    private String colorIcon;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "cstartcolor")
    private String startColor;
    @DatabaseField(columnName = "cendcolor")
    private String endColor;
    @DatabaseField(columnName = "cbankid")
    private String bankId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * When this account is queried, the ORM also queries the parent row and fills it in as a whole
     * FundAccount. It refreshes one level deep, as set here.
     */
    @DatabaseField(columnName = "cparent", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount parent;
    @DatabaseField(columnName = "ctype")
    private String type;
    @DatabaseField(columnName = "iorder")
    private int order;
    /**
     * The Java default and the column default are both 1. A new object and a row inserted without
     * this column both count as shown.
     */
    @DatabaseField(columnName = "idisplay", defaultValue = "1")
    private int display = 1;
    /**
     * Kept as text with millisecond precision. writeToParcel sends it as epoch milliseconds, with
     * -1 standing for null.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Only isDeleted interprets this value here: 2 means deleted.
     */
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public FundAccount() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later read onto the wrong value. The
     * parent comes back through this same constructor, so a chain of parents is rebuilt
     * recursively.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        accountMemo = in.readString();
        icon = in.readString();
        colorIcon = in.readString();
        color = in.readString();
        startColor = in.readString();
        endColor = in.readString();
        bankId = in.readString();
        userId = in.readString();
        parent = in.readParcelable(FundAccount.class.getClassLoader());
        type = in.readString();
        order = in.readInt();
        display = in.readInt();
        long updateTimeTime = in.readLong();
        // -1 is the null marker written by writeToParcel. For example, an object whose updateTime
        // was never set reads back with updateTime null rather than a Date.
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild FundAccount objects and arrays from a
     * Parcel.
     */
    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(accountMemo);
        dest.writeString(icon);
        dest.writeString(colorIcon);
        dest.writeString(color);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(bankId);
        dest.writeString(userId);
        // The flags are passed on so the nested parent is written under the same rules as this
        // object. A null parent is written as a null marker and read back as null.
        dest.writeParcelable(parent, flags);
        dest.writeString(type);
        dest.writeInt(order);
        dest.writeInt(display);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Id-only instance, for where just the key is needed. All other fields stay null or 0, except
     * display, which stays 1.
     */
    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    /**
     * The few fields a transfer keeps of each side: id, name and colour icon.
     */
    public FundAccount(String fundId, String accountName, String colorIcon) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.colorIcon = colorIcon;
    }

    /**
     * Full constructor for a new account. startColor, endColor, bankId, updateTime, version and
     * operation type stay unset, and display keeps its default of 1.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon, String colorIcon,
                       String userId, FundAccount parent, String color, String type, String order) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.colorIcon = colorIcon;
        this.userId = userId;
        this.parent = parent;
        this.color = color;
        this.type = type;
        // order arrives as text. null gives 0, "2" gives 2, and any non-numeric text throws
        // NumberFormatException.
        this.order = order == null ? 0 : Integer.parseInt(order);
    }

    /**
     * Kinds (parent ids) 3 and 16 are credit accounts, 23 is cash-now, 10 and 11 are money lent
     * and owed, 17 fixed-income products, 18 house loans and 19 expense accounts.
     */
    public static boolean isCreditTypeAccount(String parentId) {
        // Putting the literal first makes a null parentId return false rather than throw. The same
        // holds for every check below.
        return "3".equals(parentId) || "16".equals(parentId);
    }

    public static boolean isAntCashNowAccount(String parentId) {
        return "23".equals(parentId);
    }

    public static boolean isLoanTypeAccount(String parentId) {
        return "10".equals(parentId) || "11".equals(parentId);
    }

    public static boolean isFixedFINPROAccount(String parentId) {
        return "17".equals(parentId);
    }

    public static boolean isHouseLoanAccount(String parentId) {
        return "18".equals(parentId);
    }

    public static boolean isExpenseTypeAccount(String parentId) {
        return "19".equals(parentId);
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isDeleted() {
        // Only operation type 2 counts as deleted. Any other value reads as live.
        return operationType == 2;
    }

    /**
     * Compares by fund id alone, so two objects for the same row are equal whatever their other
     * fields hold, and two objects with null ids are also equal. This method overloads equals
     * rather than overriding equals(Object). It is chosen only where the argument's static type is
     * FundAccount; collection lookups use the inherited identity comparison.
     */
    public boolean equals(FundAccount other) {
        return other != null && TextUtils.equals(fundId, other.fundId);
    }

    public String getFundId() {
        return fundId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColorIcon() {
        return colorIcon;
    }

    public void setColorIcon(String colorIcon) {
        this.colorIcon = colorIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getStartColor() {
        return startColor;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Has the same effect as setDisplay.
     */
    public void setIsDisplay(int display) {
        this.display = display;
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
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_fund_info", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "cfundid", id = true)
        @JsonProperty("cfundid")
        public String fundId;
        @DatabaseField(columnName = "cacctname")
        @JsonProperty("cacctname")
        public String accountName;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String accountMemo;
        @DatabaseField(columnName = "cicoin")
        @JsonProperty("cicoin")
        public String icon;
        @DatabaseField(columnName = "ccoloricon")
        @JsonProperty("ccoloricon")
        public String colorIcon;
        @DatabaseField(columnName = "ccolor")
        @JsonProperty("ccolor")
        public String color;
        @DatabaseField(columnName = "cstartcolor")
        @JsonProperty("cstartcolor")
        public String startColor;
        @DatabaseField(columnName = "cendcolor")
        @JsonProperty("cendcolor")
        public String endColor;
        @DatabaseField(columnName = "cbankid")
        @JsonProperty("cbankid")
        public String bankId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Holds the parent's fund id as text, where the outer class holds a loaded FundAccount.
         * Both fields map to cparent, so the stored column value is the same.
         */
        @DatabaseField(columnName = "cparent")
        @JsonProperty("cparent")
        public String parent;
        @DatabaseField(columnName = "ctype")
        @JsonProperty("ctype")
        public String type;
        @DatabaseField(columnName = "iorder")
        @JsonProperty("iorder")
        public int order;
        /**
         * Uses the same default of 1 as the outer class, so rows received without idisplay are
         * shown.
         */
        @DatabaseField(columnName = "idisplay", defaultValue = "1")
        @JsonProperty("idisplay")
        public int display = 1;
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
