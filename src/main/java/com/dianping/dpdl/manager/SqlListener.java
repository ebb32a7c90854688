/*
 * Contract with a single close callback, whose effect implementations define.
 */
package com.dianping.dpdl.manager;

public interface SqlListener {

	public void close();
}
