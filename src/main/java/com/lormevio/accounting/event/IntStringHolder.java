/*
 * Immutable int code with an optional message; the one-argument constructor leaves the message
 * null.
 */
package com.lormevio.accounting.event;

public class IntStringHolder {

	public final int code;
	public final String message;
	public IntStringHolder(int code) {
		this.code=code;
		this.message=null;
	}
	public IntStringHolder(int code,String message) {
		this.code=code;
		this.message=message;
	}
}
