/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the description of one statistic of a
 * module (com.ibm.websphere.pmi.PmiDataInfo), by its id within the module.
 */
package com.ibm.websphere.pmi;

public class PmiDataInfo {

	private final int fId;
	private final String fName;

	public PmiDataInfo(int id, String name) {
		fId = id;
		fName = name;
	}

	public int getId() {
		return fId;
	}

	public String getName() {
		return fName;
	}
}
