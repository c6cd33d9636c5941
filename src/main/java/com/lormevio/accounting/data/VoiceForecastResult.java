/*
 * Carries the fields read from one spoken sentence between Android components as a Parcelable.
 * Parcel values are positional, so writeToParcel and the Parcel constructor must use the same
 * order: money, category name, date, time, fund, members, receiver. A new field must be written
 * and read at the same position in both methods. CREATOR is the static factory that the Android
 * framework looks up to rebuild instances from a Parcel.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the voice forecast read from a spoken sentence: the amount, the category ("in:" or "out:"
 * before an income or expense name), the date and time, the fund account, the members (";"
 * between names) and, for a loan, who received the money.
 */
public class VoiceForecastResult implements Parcelable {
    /**
     * Zero until set, because the no-argument constructor leaves money at 0 and every String null.
     */
    private double money;
    private String billTypeName;
    private String date;
    private String detailTime;
    private String fundName;
    private String memberNames;
    private String receiverName;

    public VoiceForecastResult() {
    }

    /**
     * Protected and reached through CREATOR. It reads values in exactly the order that
     * writeToParcel writes them.
     */
    protected VoiceForecastResult(Parcel in) {
        money = in.readDouble();
        billTypeName = in.readString();
        date = in.readString();
        detailTime = in.readString();
        fundName = in.readString();
        memberNames = in.readString();
        receiverName = in.readString();
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public String getFundName() {
        return fundName;
    }

    public void setFundName(String fundName) {
        this.fundName = fundName;
    }

    public String getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so unset String fields come back as null after a round
        // trip.
        dest.writeDouble(money);
        dest.writeString(billTypeName);
        dest.writeString(date);
        dest.writeString(detailTime);
        dest.writeString(fundName);
        dest.writeString(memberNames);
        dest.writeString(receiverName);
    }

    @Override
    public int describeContents() {
        // Zero means the object holds no file descriptors that need special handling.
        return 0;
    }

    public static final Creator<VoiceForecastResult> CREATOR = new Creator<VoiceForecastResult>() {
        @Override
        public VoiceForecastResult createFromParcel(Parcel in) {
            return new VoiceForecastResult(in);
        }

        @Override
        public VoiceForecastResult[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            return new VoiceForecastResult[size];
        }
    };
}
