/*
 * Wraps a fixed User with three booleans that start false, except flag when the two-argument
 * constructor sets it; enabled is read through isEnabled, and both setters return this for
 * chaining.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class UserState {

	public boolean checked;
	private boolean enabled;
	public final User user;
	public boolean flag;
	public UserState(User user) {
		this.user=user;
	}
	public UserState(User user,boolean flag) {
		this.user=user;
		this.flag=flag;
	}
	public UserState setEnabled(boolean enabled){
		this.enabled=enabled;
		return this;
	}
	public UserState setChecked(boolean checked){
		this.checked=checked;
		return this;
	}
	public boolean isEnabled(){
		return enabled;
	}
}
