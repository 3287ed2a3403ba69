/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the server's average statistic
 * (com.ibm.ws.pmi.stat.AverageStatisticImpl), the mean of the samples the server adds.
 */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;

public class AverageStatisticImpl extends StatisticImpl implements WSAverageStatistic {

	private long fCount;
	private double fTotal;

	public AverageStatisticImpl(PmiDataInfo dataInfo) {
		super(dataInfo);
	}

	public synchronized void add(double sample) {
		fCount++;
		fTotal += sample;
	}

	public synchronized double getMean() {
		return fCount == 0 ? 0 : fTotal / fCount;
	}
}
