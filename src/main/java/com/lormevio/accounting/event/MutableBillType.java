/*
 * Mutable holder of a UserBillType that may be null: the constructor and getter are marked
 * nullable, and setBillType replaces the value in place.
 */
package com.lormevio.accounting.event;

import android.support.annotation.Nullable;

import com.lormevio.accounting.db.UserBillType;

public class MutableBillType {

	private UserBillType billType;

	public MutableBillType(@Nullable UserBillType billType) {
		this.billType = billType;
	}

	@Nullable
	public UserBillType getBillType() {
		return billType;
	}

	public void setBillType(UserBillType billType) {
		this.billType = billType;
	}
}
