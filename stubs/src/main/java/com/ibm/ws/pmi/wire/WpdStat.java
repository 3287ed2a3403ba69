/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: the running total
 * and count of a timed statistic (com.ibm.ws.pmi.wire.WpdStat).
 */
package com.ibm.ws.pmi.wire;

public class WpdStat extends WpdData {

	private final double fTotal;
	private final int fCount;

	public WpdStat(int id, double total, int count) {
		super(id);
		fTotal = total;
		fCount = count;
	}

	public double getTotal() {
		return fTotal;
	}

	public int getCount() {
		return fCount;
	}
}
