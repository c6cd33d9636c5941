/*
 * Defines the record an account book implementation exposes: order, id, name, color, icon,
 * version, operation type, update time, parent type and default member, each with a getter and
 * setter, plus a share flag that has only a getter. Extending Parcelable and Serializable lets a
 * book be passed by either mechanism.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public interface AccountBook extends Parcelable,Serializable {

    int getOrder();

    void setOrder(int order);

    String getBooksId();

    void setBooksId(String booksId);

    String getName();

    void setName(String name);

    String getColor();

    void setColor(String color);

    String getIcon();

    void setIcon(String icon);

    long getVersion();

    void setVersion(long version);

    int getOperationType();

    void setOperationType(int operationType);

    Date getUpdateTime();

    void setUpdateTime(Date updateTime);

    int getParentType();

    void setParentType(int parentType);

    String getDefMember();

    void setDefMember(String defMember);

    boolean isShareBook();

    int describeContents();

    void writeToParcel(Parcel dest, int flags);
}
