/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: a count
 * (com.ibm.websphere.pmi.stat.WSCountStatistic).
 */
package com.ibm.websphere.pmi.stat;

public interface WSCountStatistic extends WSStatistic {

	long getCount();
}
