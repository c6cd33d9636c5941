/*
 * Immutable pairing of any Parcelable with a boolean flag, both fixed at construction.
 */
package com.lormevio.accounting.event;

import android.os.Parcelable;

public class ParcelableHolder {
	public final Parcelable parcelable;
	public final boolean flag;

	public ParcelableHolder(Parcelable parcelable, boolean flag) {
		this.parcelable = parcelable;
		this.flag = flag;
	}
}
