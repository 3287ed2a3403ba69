/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the server's range statistic
 * (com.ibm.ws.pmi.stat.RangeStatisticImpl), set by the server as the value changes.
 */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;

public class RangeStatisticImpl extends StatisticImpl implements WSRangeStatistic {

	private volatile long fCurrent;

	public RangeStatisticImpl(PmiDataInfo dataInfo) {
		super(dataInfo);
	}

	public void set(long current) {
		fCurrent = current;
	}

	public long getCurrent() {
		return fCurrent;
	}
}
