/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: a double value
 * (com.ibm.ws.pmi.wire.WpdDouble).
 */
package com.ibm.ws.pmi.wire;

public class WpdDouble extends WpdData {

	private final double fValue;

	public WpdDouble(int id, double value) {
		super(id);
		fValue = value;
	}

	public double getDoubleValue() {
		return fValue;
	}
}
