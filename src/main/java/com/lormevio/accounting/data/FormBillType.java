/*
 * Holds a category choice for the report filters and is parcelable so it can be passed between
 * Android components. Two choices are equal when their id and kind match; the name takes no part
 * in equality.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category as the report filters list it: its id, name and kind (0 income, 1 expense).
 */
public class FormBillType implements Parcelable {
    public final String billId;
    public final String name;
    public final int billType;

    public FormBillType(String billId, String name, int billType) {
        this.billId = billId;
        this.name = name;
        this.billType = billType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormBillType)) {
            return false;
        }
        FormBillType other = (FormBillType) o;
        // The name is ignored, so a renamed category still matches. billId must be non-null, or
        // this call throws.
        return billType == other.billType && billId.equals(other.billId);
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals uses. The same id as income and as expense gives hashes one
        // apart.
        return billId.hashCode() * 31 + billType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billId);
        dest.writeString(name);
        dest.writeInt(billType);
    }

    public static final Creator<FormBillType> CREATOR = new Creator<FormBillType>() {
        @Override
        public FormBillType createFromParcel(Parcel in) {
            // Reads the values in the order writeToParcel writes them (id, name, kind), so
            // changing one order without the other mixes the fields up.
            return new FormBillType(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public FormBillType[] newArray(int size) {
            return new FormBillType[size];
        }
    };
}
