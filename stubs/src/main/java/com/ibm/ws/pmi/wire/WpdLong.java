/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: a long value
 * (com.ibm.ws.pmi.wire.WpdLong).
 */
package com.ibm.ws.pmi.wire;

public class WpdLong extends WpdData {

	private final long fValue;

	public WpdLong(int id, long value) {
		super(id);
		fValue = value;
	}

	public long getLongValue() {
		return fValue;
	}
}
