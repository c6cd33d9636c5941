/*
 * Carries one row of charge data in eleven public fields, each tied by @DatabaseField to a column
 * name, so that createRowMapper can turn raw SQL result rows into instances. The same fields also
 * travel between Android components through writeToParcel and the Parcel constructor, which must
 * agree on field order. The getters and setters only read and write those public fields.
 */
package com.lormevio.accounting.data.expense;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.RawRowMapperImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EChargeItemData implements Parcelable, ExpenseMarker {

    public static Parcelable.Creator<EChargeItemData> getCreator() {
        return CREATOR;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getCoinId() {
        return coinId;
    }

    public void setCoinId(String coinId) {
        this.coinId = coinId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getImages() {
        return images;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getExtraMoney() {
        return extraMoney;
    }

    public void setExtraMoney(double extraMoney) {
        this.extraMoney = extraMoney;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getEcId() {
        return ecId;
    }

    public void setEcId(String ecId) {
        this.ecId = ecId;
    }

    /**
     * Result columns reach these fields by the column names given here (ecid, cicoin, ccolor and
     * so on), so a raw query must return those names for createRowMapper to fill them.
     */
    @DatabaseField(columnName = "ecid")
    public String ecId;
    
    @DatabaseField(columnName = "cicoin")
    public String coinId;
    @DatabaseField(columnName = "ccolor")
    public String color;
    @DatabaseField(columnName = "cname")
    public String name;
    @DatabaseField(columnName = "memo")
    public String memo;
    @DatabaseField(columnName = "images")
    public int images;
    @DatabaseField(columnName = "imoney")
    public double money;
    @DatabaseField(columnName = "extramoney")
    public double extraMoney;
    @DatabaseField(columnName = "iend")
    public int end;

    @DatabaseField(columnName = "pname")
    public String projectName;

    @DatabaseField(columnName = "cacctname")
    public String accountName;

    public EChargeItemData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: ecId, coinId, color, name, memo, images,
     * money, extraMoney, end, projectName, accountName. Adding a field means adding it at the same
     * position in both places, or every later value lands in the wrong field.
     */
    protected EChargeItemData(Parcel in) {
        ecId = in.readString();

        coinId = in.readString();
        color = in.readString();
        name = in.readString();
        memo = in.readString();
        images = in.readInt();
        money = in.readDouble();
        extraMoney = in.readDouble();
        end = in.readInt();

        projectName = in.readString();
        accountName = in.readString();

    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel; getCreator returns this same
     * object.
     */
    public static final Creator<EChargeItemData> CREATOR = new Creator<EChargeItemData>() {
        @Override
        public EChargeItemData createFromParcel(Parcel in) {
            return new EChargeItemData(in);
        }

        @Override
        public EChargeItemData[] newArray(int size) {
            return new EChargeItemData[size];
        }
    };

    /**
     * Builds a mapper for raw ORMLite queries: a DAO is opened on the shared DBHelper connection
     * source only to obtain this class's table info, which RawRowMapperImpl uses to match result
     * columns to the annotated fields. The empty braces create an anonymous subclass because
     * BaseDaoImpl is abstract. The DAO constructor's SQLException is passed on to the caller.
     */
    public static RawRowMapper<EChargeItemData> createRowMapper(Context context) throws SQLException {
        ConnectionSource connectionSource = DBHelper.getInstance(context).getConnectionSource();
        BaseDaoImpl<EChargeItemData, String> dao = new BaseDaoImpl<EChargeItemData, String>(connectionSource, EChargeItemData.class) {
        };
        return new RawRowMapperImpl<>(dao.getTableInfo());
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ecId);

        dest.writeString(coinId);
        dest.writeString(color);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeInt(images);
        dest.writeDouble(money);
        dest.writeDouble(extraMoney);
        dest.writeInt(end);


        dest.writeString(projectName);
        dest.writeString(accountName);
    }
}
