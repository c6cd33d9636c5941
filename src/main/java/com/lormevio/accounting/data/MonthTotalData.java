package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The totals of one month of a fund account, keyed by its month ("yyyy-MM"): money in and out,
 * the balance carried over from earlier months, and for credit accounts the bill, instalment and
 * repayment amounts. Passed between the account screens.
 */
public class MonthTotalData implements Parcelable {

    private String month;
    public double income;
    public double expense;
    public double transferIn;
    public double carryOver;
    public double inMoney;
    public double outMoney;
    public double extraMoney;
    public double installmentMoney;
    public double repaidMoney;
    public int dayCount;
    public int recordCount;

    /**
     * Every amount and count starts at zero, and only month is fixed here.
     */
    public MonthTotalData(String month) {
        this.month = month;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both.
     */
    private MonthTotalData(Parcel in) {
        month = in.readString();
        income = in.readDouble();
        expense = in.readDouble();
        transferIn = in.readDouble();
        carryOver = in.readDouble();
        inMoney = in.readDouble();
        outMoney = in.readDouble();
        extraMoney = in.readDouble();
        installmentMoney = in.readDouble();
        repaidMoney = in.readDouble();
        dayCount = in.readInt();
        recordCount = in.readInt();
    }

    public String getMonth() {
        return month;
    }

    /** The money in; the month's in-money is its income. */
    public void setIncome(double income) {
        // This overwrites inMoney, so a separate setInMoney only sticks when it runs after this.
        this.income = income;
        this.inMoney = income;
    }

    /** The money out; the month's out-money is its expense. */
    public void setExpense(double expense) {
        // This overwrites outMoney, so a separate setOutMoney only sticks when it runs after this.
        this.expense = expense;
        this.outMoney = expense;
    }

    /** The month's payout is its expense. */
    public void setPayoutMoney(double payoutMoney) {
        // Unlike setExpense, this leaves outMoney as it was.
        this.expense = payoutMoney;
    }

    public void setInMoney(double inMoney) {
        this.inMoney = inMoney;
    }

    public void setOutMoney(double outMoney) {
        this.outMoney = outMoney;
    }

    /** The money repaid in this month. */
    public void setRepayment(double repayment) {
        this.repaidMoney = repayment;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(month);
        dest.writeDouble(income);
        dest.writeDouble(expense);
        dest.writeDouble(transferIn);
        dest.writeDouble(carryOver);
        dest.writeDouble(inMoney);
        dest.writeDouble(outMoney);
        dest.writeDouble(extraMoney);
        dest.writeDouble(installmentMoney);
        dest.writeDouble(repaidMoney);
        dest.writeInt(dayCount);
        dest.writeInt(recordCount);
    }

    /**
     * Parcelable rebuilds the object through this, and newArray returns an array of null elements.
     */
    public static final Creator<MonthTotalData> CREATOR = new Creator<MonthTotalData>() {
        @Override
        public MonthTotalData createFromParcel(Parcel in) {
            return new MonthTotalData(in);
        }

        @Override
        public MonthTotalData[] newArray(int size) {
            return new MonthTotalData[size];
        }
    };
}
