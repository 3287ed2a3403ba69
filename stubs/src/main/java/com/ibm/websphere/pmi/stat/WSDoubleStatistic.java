/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: a double value
 * (com.ibm.websphere.pmi.stat.WSDoubleStatistic).
 */
package com.ibm.websphere.pmi.stat;

public interface WSDoubleStatistic extends WSStatistic {

	double getDouble();
}
