/*
 * Mutable int state with constants 0 for off and 1 for on; the constructor accepts any int.
 */
package com.lormevio.accounting.event;

public class Status {
	public static final int STATE_OFF=0;
	public static final int STATE_ON=1;
	public int state;
	public Status(int state) {
		this.state=state;
	}
}
