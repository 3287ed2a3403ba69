/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the server's count statistic
 * (com.ibm.ws.pmi.stat.CountStatisticImpl), counted up by the server.
 */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSCountStatistic;

public class CountStatisticImpl extends StatisticImpl implements WSCountStatistic {

	private long fCount;

	public CountStatisticImpl(PmiDataInfo dataInfo) {
		super(dataInfo);
	}

	public synchronized void increment(long by) {
		fCount += by;
	}

	public synchronized long getCount() {
		return fCount;
	}
}
