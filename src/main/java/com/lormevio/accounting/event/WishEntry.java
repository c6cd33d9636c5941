/*
 * Immutable pairing of a Wish with an int count, fixed at construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Wish;

public class WishEntry {

	public final Wish wish;
	public final int count;
	public WishEntry(Wish wish,int count) {
		this.wish=wish;
		this.count=count;
	}
}
