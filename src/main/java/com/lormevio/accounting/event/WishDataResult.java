/*
 * Immutable bundle of a WishData, an enabled flag and a remark string, all set once by the
 * constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.data.WishData;

public class WishDataResult {

	public final WishData wishData;
	public final boolean enabled;
	public final String remark;
	public WishDataResult(WishData wishData,boolean enabled,String remark) {
		this.wishData=wishData;
		this.enabled=enabled;
		this.remark=remark;
	}
}
