/*
 * Carries one boolean in a final field fixed at construction.
 */
package com.lormevio.accounting.event;

public class BooleanHolder {

	public final boolean flag;
	public BooleanHolder(boolean flag) {
		this.flag=flag;
	}
}
