/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: an int value
 * (com.ibm.ws.pmi.wire.WpdInt).
 */
package com.ibm.ws.pmi.wire;

public class WpdInt extends WpdData {

	private final int fValue;

	public WpdInt(int id, int value) {
		super(id);
		fValue = value;
	}

	public int getIntValue() {
		return fValue;
	}
}
