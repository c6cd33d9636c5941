package com.lormevio.accounting.data;

import android.content.Context;

import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.RawRowMapperImpl;

import java.sql.SQLException;
import java.util.Date;

/**
 * One record as the lists show it: the record with its category's name, color and icon. Rows
 * of the list queries are mapped by column name through getRowMapper; a query selects only the
 * columns it needs.
 */
public class ChargeItemData implements ExpenseMarker {

    @DatabaseField(columnName = "ichargeid")
    private String chargeId;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    @DatabaseField(columnName = "cname")
    private String typeName;
    @DatabaseField(columnName = "ccolor")
    private String typeColor;
    @DatabaseField(columnName = "cicoin")
    private String typeIcon;
    /**
     * Id of the item the record belongs to (loan, plan, project ...), kind given by the charge
     * type.
     */
    @DatabaseField(columnName = "cid")
    private String typeId;
    /**
     * Stored as a day string, so the Date parses to midnight with no time of day; ChargeListItem
     * groups by this day.
     */
    @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cimgurl")
    private String imageUrl;
    @DatabaseField(columnName = "ifunsid")
    private String fundId;
    @DatabaseField(columnName = "cacctname")
    private String accountName;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    /**
     * What made the record (the charge type, ichargetype).
     */
    @DatabaseField(columnName = "ichargetype")
    private int type;
    /**
     * The category's type: 0 income, 1 expense.
     */
    @DatabaseField(columnName = "itype")
    private int billType;
    @DatabaseField(columnName = "caddress")
    private String location;
    @DatabaseField(columnName = "caudiourl")
    private String voice;
    /**
     * Whether the record is split into instalments (a live charge relation holds it).
     */
    @DatabaseField(columnName = "installment")
    private boolean installment;
    /**
     * The name of the book the record is in, for lists that span books.
     */
    @DatabaseField(columnName = "cbooksname")
    private String remark;
    /**
     * The number of images the record has besides its first (cimgurl).
     */
    @DatabaseField(columnName = "iimagecount")
    private int imageCount;
    /**
     * A short text a list shows before the memo, such as who made a record of a shared book.
     */
    @DatabaseField(columnName = "clabel")
    private String label;
    /**
     * How a list shows the row; set by the list that holds it (the account detail's handlers
     * through setType).
     */
    private int showType;
    /**
     * How the category's icon is drawn: 0 a glyph inset by padding, which every category the
     * records carry is; other values fill the icon.
     */
    private int iconStyle;

    /**
     * ORMLite builds each mapped row through this no-argument constructor; outside the package no
     * empty record can be made.
     */
    ChargeItemData() {
    }

    /**
     * Builds a throwaway DAO only to obtain the column mapping of this class.
     */
    public static RawRowMapper<ChargeItemData> getRowMapper(Context context) throws SQLException {
        // BaseDaoImpl's constructors are protected, hence the empty anonymous subclass. A new DAO
        // is built on every call. Fields a query does not select keep their Java defaults (null,
        // 0, false).
        BaseDaoImpl<ChargeItemData, String> dao = new BaseDaoImpl<ChargeItemData, String>(
                DBHelper.getInstance(context).getConnectionSource(), ChargeItemData.class) {
        };
        return new RawRowMapperImpl<>(dao.getTableInfo());
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillTypeId() {
        return billId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeColor() {
        return typeColor;
    }

    /**
     * Same as getTypeColor; the color stays a string and is not parsed here.
     */
    public String getColor() {
        return typeColor;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public String getIcon() {
        return typeIcon;
    }

    /**
     * The record's bill type ("37", "40" ...), by which the cash-loan detail labels its rows.
     */
    public String getTypeId() {
        // Returns billId; the item id held in typeId is read through getRelatedId or getLoanId.
        return billId;
    }

    /**
     * The record's id (ichargeid), by which a project's settlement row opens the settlement.
     */
    public String getId() {
        return chargeId;
    }

    public String getRelatedId() {
        return typeId;
    }

    public String getLoanId() {
        return typeId;
    }

    public Date getDate() {
        return date;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFundId() {
        return fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The record's book; a query that selects none (the project's settlement row) gives its cid,
     * the project, which that row opens the settlement with.
     */
    public String getBooksId() {
        return booksId != null ? booksId : typeId;
    }

    /**
     * The side of the record as the lists sign it: 0 income, 1 expense (the category's type).
     */
    public int getChargeType() {
        return billType;
    }

    /**
     * The charge type (ichargetype), as getType also returns; getChargeType returns billType
     * instead.
     */
    public int getSourceType() {
        return type;
    }

    public int getBillType() {
        return billType;
    }

    public int getInOutType() {
        return billType;
    }

    public String getLocation() {
        return location;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public int getType() {
        return type;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getLabel() {
        return label;
    }

    public boolean isInstallment() {
        return installment;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Always 0 here, since the field has no column and no setter.
     */
    public int getIconStyle() {
        return iconStyle;
    }

    /**
     * Sets showType, as setShowType does; the charge type field has no setter.
     */
    public void setType(int type) {
        this.showType = type;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }
}
