/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: an average over samples
 * (com.ibm.websphere.pmi.stat.WSAverageStatistic).
 */
package com.ibm.websphere.pmi.stat;

public interface WSAverageStatistic extends WSStatistic {

	double getMean();
}
