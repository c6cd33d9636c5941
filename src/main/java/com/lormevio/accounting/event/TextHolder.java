/*
 * Carries one String text in a final field fixed at construction.
 */
package com.lormevio.accounting.event;

public class TextHolder {

	public final String text;
	public TextHolder(String text){
		this.text=text;
	}
}
