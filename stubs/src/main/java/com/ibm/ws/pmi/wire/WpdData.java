/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: one value of a
 * module (com.ibm.ws.pmi.wire.WpdData), by the id of its statistic.
 */
package com.ibm.ws.pmi.wire;

public abstract class WpdData {

	private final int fId;

	protected WpdData(int id) {
		fId = id;
	}

	public int getId() {
		return fId;
	}
}
