/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the server's double statistic
 * (com.ibm.ws.pmi.stat.DoubleStatisticImpl), set by the server.
 */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSDoubleStatistic;

public class DoubleStatisticImpl extends StatisticImpl implements WSDoubleStatistic {

	private volatile double fValue;

	public DoubleStatisticImpl(PmiDataInfo dataInfo) {
		super(dataInfo);
	}

	public void set(double value) {
		fValue = value;
	}

	public double getDouble() {
		return fValue;
	}
}
