/*
 * Checked exception with an optional message and no other state.
 */
package com.dianping.dpdl.manager;

public class DPDLException extends Exception {

	public DPDLException(){
		super();
	}
	public DPDLException(String msg){
		super(msg);
	}
}
