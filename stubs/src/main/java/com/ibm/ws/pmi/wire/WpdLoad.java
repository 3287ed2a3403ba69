/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: a load, a level
 * that goes up and down, by its last value (com.ibm.ws.pmi.wire.WpdLoad).
 */
package com.ibm.ws.pmi.wire;

public class WpdLoad extends WpdData {

	private final double fLastValue;

	public WpdLoad(int id, double lastValue) {
		super(id);
		fLastValue = lastValue;
	}

	public double getLastValue() {
		return fLastValue;
	}
}
