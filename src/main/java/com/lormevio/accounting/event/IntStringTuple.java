/*
 * Immutable int code and String text, both set once by the constructor.
 */
package com.lormevio.accounting.event;

public class IntStringTuple {
	public final int code;
	public final String text;
	public IntStringTuple(int code,String text) {
		this.code=code;
		this.text=text;
	}
}
