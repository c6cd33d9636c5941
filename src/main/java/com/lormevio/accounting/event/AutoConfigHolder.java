/*
 * Immutable pairing of an AutoConfig with an int count, both fixed once constructed.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AutoConfig;

public class AutoConfigHolder {

	public final AutoConfig config;
	public final int count;
	public AutoConfigHolder(AutoConfig config,int count) {
		super();
		this.config=config;
		this.count=count;
	}
}
