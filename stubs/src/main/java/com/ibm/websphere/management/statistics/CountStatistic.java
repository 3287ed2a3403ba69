/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 5 API: a count
 * (com.ibm.websphere.management.statistics.CountStatistic).
 */
package com.ibm.websphere.management.statistics;

public interface CountStatistic {

	long getCount();
}
