package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A member as chosen in the report filters; kept serialized in the user's settings and passed
 * between the report screens. Members are the same when their ids are.
 */
public class FormMember implements Serializable, Parcelable {

    /**
     * Fields are public and mutable. The class is also Serializable, so renaming or retyping them
     * changes the settings it is stored in.
     */
    public String id;
    public boolean checked;
    public String name;
    public int color;

    /**
     * The color is given as hex ARGB digits, with or without a leading '#', such as "ffffa223".
     */
    public FormMember(String id, boolean checked, String name, String color) {
        this.id = id;
        this.checked = checked;
        this.name = name;
        // Parsed as a long, then cast, so eight-digit ARGB values above 0x7fffffff such as
        // "ffffa223" keep their bits. Integer.parseInt would throw on them. A non-hex string
        // throws NumberFormatException.
        this.color = (int) Long.parseLong(color.replace("#", ""), 16);
    }

    private FormMember(Parcel in) {
        id = in.readString();
        // checked travels as an int, 1 for true, matching writeToParcel.
        checked = in.readInt() == 1;
        name = in.readString();
        color = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // A member with a null id equals nothing, not even itself.
        return o instanceof FormMember && id != null && id.equals(((FormMember) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor: id, checked, name, color.
        dest.writeString(id);
        dest.writeInt(checked ? 1 : 0);
        dest.writeString(name);
        dest.writeInt(color);
    }

    public static final Creator<FormMember> CREATOR = new Creator<FormMember>() {
        @Override
        public FormMember createFromParcel(Parcel in) {
            return new FormMember(in);
        }

        @Override
        public FormMember[] newArray(int size) {
            return new FormMember[size];
        }
    };
}
