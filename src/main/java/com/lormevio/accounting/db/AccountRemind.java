/*
 * ORMLite entity for the bk_account_remind table, marked deprecated: one row per remind id,
 * holding its user as a foreign key plus a switch status, a time string and a day cycle. It can
 * also be passed through a Parcel, with the user nested as its own Parcelable. The getters and
 * setters only read and write the private fields.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DbVersion;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DbVersion(version = 1.1)
@DatabaseTable(tableName = "bk_account_remind", daoClass = JZDao.class)
@Deprecated
public class AccountRemind implements Parcelable {

    public static final String C_REMIND_ID = "iremindid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_SWITCH = "iswitch";
    public static final String C_TIME = "itime";
    public static final String C_DAY_CYCLE = "idaycycle";

    /**
     * String primary key that ORMLite does not generate, so the caller must assign it before the
     * row is created.
     */
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    private String remindId;
    /**
     * Stored as the user's id in the cuserid column; canBeNull = false rejects a row without a
     * user. Without auto refresh, a loaded User carries only its id.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private User user;
    /**
     * New objects start at 0 unless the column value is loaded.
     */
    @DatabaseField(columnName = C_SWITCH)
    private int switchStatus = 0;
    @DatabaseField(columnName = C_TIME)
    private String time;
    @DatabaseField(columnName = C_DAY_CYCLE)
    private int dayCycle;

    public AccountRemind() {
    }

    /**
     * Field order here must match writeToParcel; User's class loader is passed so the nested
     * user's creator can be found.
     */
    protected AccountRemind(Parcel in) {
        remindId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        switchStatus = in.readInt();
        time = in.readString();
        dayCycle = in.readInt();
    }

    public static final Creator<AccountRemind> CREATOR = new Creator<AccountRemind>() {
        @Override
        public AccountRemind createFromParcel(Parcel in) {
            return new AccountRemind(in);
        }

        @Override
        public AccountRemind[] newArray(int size) {
            return new AccountRemind[size];
        }
    };

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDayCycle() {
        return dayCycle;
    }

    public void setDayCycle(int dayCycle) {
        this.dayCycle = dayCycle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remindId);
        dest.writeParcelable(user, flags);
        dest.writeInt(switchStatus);
        dest.writeString(time);
        dest.writeInt(dayCycle);
    }
}
