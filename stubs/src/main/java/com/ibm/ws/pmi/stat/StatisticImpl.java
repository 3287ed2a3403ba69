/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the common part of the server's
 * statistic objects (com.ibm.ws.pmi.stat.*Impl): the description of the statistic.
 */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSStatistic;

public abstract class StatisticImpl implements WSStatistic {

	private final PmiDataInfo fDataInfo;

	protected StatisticImpl(PmiDataInfo dataInfo) {
		fDataInfo = dataInfo;
	}

	public int getId() {
		return fDataInfo.getId();
	}

	public PmiDataInfo getDataInfo() {
		return fDataInfo;
	}
}
