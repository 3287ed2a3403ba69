/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 5 API: the total time of a
 * number of calls (com.ibm.websphere.management.statistics.TimeStatistic).
 */
package com.ibm.websphere.management.statistics;

public interface TimeStatistic {

	long getCount();

	long getTotalTime();
}
