/*
 * Immutable pair of a String text and an int count.
 */
package com.lormevio.accounting.event;

public class StringIntHolder {

	public final String text;
	public final int count;
	public StringIntHolder(String text, int count) {
		this.text=text;
		this.count=count;
	}
}
