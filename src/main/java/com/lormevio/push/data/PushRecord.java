/*
 * Carries one push number between components as a Parcelable.
 */
package com.lormevio.push.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A received push message, identified by its push number, passed to the analysis service. */
public class PushRecord implements Parcelable {
    private final int pushNo;

    public PushRecord(int pushNo) {
        this.pushNo = pushNo;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; adding a field means changing both
     * methods in the same order.
     */
    protected PushRecord(Parcel in) {
        pushNo = in.readInt();
    }

    public int getPushNo() {
        return pushNo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pushNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild PushRecord objects from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<PushRecord> CREATOR = new Creator<PushRecord>() {
        @Override
        public PushRecord createFromParcel(Parcel in) {
            return new PushRecord(in);
        }

        @Override
        public PushRecord[] newArray(int size) {
            return new PushRecord[size];
        }
    };
}
