/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: a statistic with a
 * current value that goes up and down (com.ibm.websphere.pmi.stat.WSRangeStatistic).
 */
package com.ibm.websphere.pmi.stat;

public interface WSRangeStatistic extends WSStatistic {

	long getCurrent();
}
