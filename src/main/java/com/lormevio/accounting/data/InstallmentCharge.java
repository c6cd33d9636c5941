/*
 * Holds one instalment record and its category's name, color and icon, readable only through
 * getters. Instances come from exactly two places: a database row mapped by getRowMapper, or a
 * Parcel read back through CREATOR. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and a null date crosses the Parcel as -1.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.dao.RawRowMapper;

import java.util.Date;

/**
 * One record paid in instalments, with its category's name, color and icon.
 */
public class InstallmentCharge implements Parcelable {

    private String chargeId;
    private Date date;
    private double money;
    private String memo;
    private String imageUrl;
    private String typeName;
    private String typeColor;
    private String typeIcon;

    /**
     * Private, so a row mapper or a Parcel is the only way to get an instance; fields the source
     * lacks stay null or 0.
     */
    private InstallmentCharge() {
    }

    private InstallmentCharge(Parcel in) {
        chargeId = in.readString();
        long time = in.readLong();
        // -1 is the marker writeToParcel writes for a null date, so it maps back to null here.
        date = time == -1 ? null : new Date(time);
        money = in.readDouble();
        memo = in.readString();
        imageUrl = in.readString();
        typeName = in.readString();
        typeColor = in.readString();
        typeIcon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly: id, date, money, memo, image, then
        // name, color, icon. A field added to only one side shifts every later read.
        dest.writeString(chargeId);
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeString(imageUrl);
        dest.writeString(typeName);
        dest.writeString(typeColor);
        dest.writeString(typeIcon);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<InstallmentCharge> CREATOR = new Creator<InstallmentCharge>() {
        @Override
        public InstallmentCharge createFromParcel(Parcel in) {
            return new InstallmentCharge(in);
        }

        @Override
        public InstallmentCharge[] newArray(int size) {
            return new InstallmentCharge[size];
        }
    };

    /**
     * Maps the rows of the installment queries, read by column name: ichargeid, cbilldate,
     * imoney, cmemo, cimgurl, cname, ccolor, cicoin.
     */
    public static RawRowMapper<InstallmentCharge> getRowMapper(Context context) {
        return new RawRowMapper<InstallmentCharge>() {
            @Override
            public InstallmentCharge mapRow(String[] columnNames, String[] resultColumns) {
                InstallmentCharge charge = new InstallmentCharge();
                // Fields are matched by column name, so the query's column order doesn't matter.
                // Columns not listed fall through to default and are skipped. A listed column
                // absent from the row leaves its field at null or 0.
                for (int i = 0; i < columnNames.length; i++) {
                    String value = resultColumns[i];
                    switch (columnNames[i]) {
                        case "ichargeid":
                            charge.chargeId = value;
                            break;
                        case "cbilldate":
                            charge.date = DateUtils.parseDate(value);
                            break;
                        case "imoney":
                            // A null amount becomes 0. Text such as "12.5" parses to 12.5, while
                            // non-numeric text makes Double.parseDouble throw
                            // NumberFormatException.
                            charge.money = value == null ? 0 : Double.parseDouble(value);
                            break;
                        case "cmemo":
                            charge.memo = value;
                            break;
                        case "cimgurl":
                            charge.imageUrl = value;
                            break;
                        case "cname":
                            charge.typeName = value;
                            break;
                        case "ccolor":
                            charge.typeColor = value;
                            break;
                        case "cicoin":
                            charge.typeIcon = value;
                            break;
                        default:
                            break;
                    }
                }
                return charge;
            }
        };
    }

    public String getChargeId() {
        return chargeId;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * getName and getBillName return the same typeName as getTypeName, just as the bill color and
     * icon getters return typeColor and typeIcon.
     */
    public String getName() {
        return typeName;
    }

    public String getBillName() {
        return typeName;
    }

    public String getTypeColor() {
        return typeColor;
    }

    public String getBillColor() {
        return typeColor;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public String getBillIcon() {
        return typeIcon;
    }
}
