/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 5 API: a value that goes up
 * and down (com.ibm.websphere.management.statistics.RangeStatistic).
 */
package com.ibm.websphere.management.statistics;

public interface RangeStatistic {

	long getCurrent();
}
