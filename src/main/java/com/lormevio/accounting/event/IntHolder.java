/*
 * Carries one int value in a final field fixed at construction.
 */
package com.lormevio.accounting.event;

public class IntHolder {

	public final int value;
	public IntHolder(int value) {
		this.value=value;
	}
}
