/*
 * Wraps one SimpleUser, an account and nickname pair that implements Parcelable. This lets it
 * travel in an Android Parcel, such as an Intent extra.
 */
package com.lormevio.accounting.net.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleUserData {
    private SimpleUser user;

    public SimpleUser getUser() {
        return user;
    }

    public static class SimpleUser implements Parcelable {
        private String account;
        private String nickName;

        public SimpleUser() {
        }

        protected SimpleUser(Parcel in) {
            account = in.readString();
            nickName = in.readString();
        }

        public String getAccount() {
            return account;
        }

        public String getNickName() {
            return nickName;
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written account first, then nickName. The Parcel constructor reads them back in the
            // same order, so any change to one order must be made to the other or the values swap.
            dest.writeString(account);
            dest.writeString(nickName);
        }

        public static final Creator<SimpleUser> CREATOR = new Creator<SimpleUser>() {
            @Override
            public SimpleUser createFromParcel(Parcel in) {
                return new SimpleUser(in);
            }

            @Override
            public SimpleUser[] newArray(int size) {
                return new SimpleUser[size];
            }
        };
    }
}
