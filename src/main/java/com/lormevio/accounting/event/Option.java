/*
 * Mutable int kind plus a label; the constants give 0 and 1, but the source-only Kind annotation
 * lists no values, so any int passes.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Option {

	public int kind;
	public String label;

	@Retention(RetentionPolicy.SOURCE)
	public @interface Kind{}

	public static final int KIND_FIRST=0;
	public static final int KIND_SECOND=1;
	public Option(@Kind int kind, String label) {
		this.kind=kind;
		this.label=label;
	}
}
