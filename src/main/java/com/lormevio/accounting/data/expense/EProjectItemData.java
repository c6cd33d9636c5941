/*
 * Describes one project summary: title, project name, money, total and settled counts, budget, a
 * yyyy-MM-dd start date and a finished flag. parseDate turns the date string into a Date. Through
 * a Parcel only projectName, money, totalNum, doneNum and date are carried, so a rebuilt object
 * has title null, budget 0.0 and finished false.
 */
package com.lormevio.accounting.data.expense;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EProjectItemData implements Parcelable, ExpenseMarker {

    /**
     * 项目名称
     */
    public String title;

    public String projectName;

    /**
     * 金额
     */
    public double money;

    /**
     * 总笔数
     */
    public int totalNum;

    /**
     * 已结算笔数
     */
    public int doneNum;

    /**
     * 开始日期，格式yyyy-MM-dd
     */
    public String date;

    public boolean finished;

    /**
     * 预算
     */
    public double budget;

    /**
     * The start date must be yyyy-MM-dd for parseDate to succeed.
     */
    public EProjectItemData(String title, String projectName, double money, int totalNum, int doneNum, double budget, String startDate, boolean finished) {
        this.title = title;
        this.projectName = projectName;
        this.money = money;
        this.totalNum = totalNum;
        this.doneNum = doneNum;
        this.budget = budget;
        this.date = startDate;
        this.finished = finished;
    }

    /**
     * Builds a new formatter on each call; a string not matching yyyy-MM-dd prints the
     * ParseException and returns null, so callers must check the result.
     */
    public Date parseDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Read order must mirror writeToParcel exactly: projectName, money, totalNum, doneNum, then
     * date.
     */
    protected EProjectItemData(Parcel in) {
        projectName = in.readString();
        money = in.readDouble();
        totalNum = in.readInt();
        doneNum = in.readInt();
        date = in.readString();
    }

    public static final Creator<EProjectItemData> CREATOR = new Creator<EProjectItemData>() {
        @Override
        public EProjectItemData createFromParcel(Parcel in) {
            return new EProjectItemData(in);
        }

        @Override
        public EProjectItemData[] newArray(int size) {
            return new EProjectItemData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(projectName);
        dest.writeDouble(money);
        dest.writeInt(totalNum);
        dest.writeInt(doneNum);
        dest.writeString(date);
    }

    /**
     * Prints the same five fields that travel through a Parcel.
     */
    @Override
    public String toString() {
        return "EProjectItemData{" +
                "pName='" + projectName + '\'' +
                ", money=" + money +
                ", totalNum=" + totalNum +
                ", doneNum=" + doneNum +
                ", d=" + date +
                '}';
    }
}
