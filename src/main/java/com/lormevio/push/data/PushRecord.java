package com.lormevio.push.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A received push message, identified by its push number, passed to the analysis service. */
public class PushRecord implements Parcelable {
    private final String pushNo;

    public PushRecord(String pushNo) {
        this.pushNo = pushNo;
    }

    protected PushRecord(Parcel in) {
        pushNo = in.readString();
    }

    public String getPushNo() {
        return pushNo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
