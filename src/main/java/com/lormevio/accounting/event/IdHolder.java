/*
 * Carries one int id in a final field fixed at construction.
 */
package com.lormevio.accounting.event;

public class IdHolder {

	public final int id;
	public IdHolder(int id) {
		this.id=id;
	}
}
