/*
 * Carries one UserBillType in a final field set by the constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

public class BillTypeHolder {

	public final UserBillType billType;
	public BillTypeHolder(UserBillType billType) {
		this.billType=billType;
	}
}
