/*
 * Mutable selected index; the -1 default is always replaced by the constructor's argument.
 */
package com.lormevio.accounting.event;

public class SelectionHolder {

	public int index=-1;
	
	public SelectionHolder(int index){
		this.index=index;
	}
}
