/*
 * Carries one String name in a final field fixed at construction.
 */
package com.lormevio.accounting.event;

public class NameHolder {

	public final String name;
	public NameHolder(String name){
		this.name=name;
	}
}
