/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 5 API: one statistic of a
 * module (com.ibm.websphere.pmi.stat.Statistic).
 */
package com.ibm.websphere.pmi.stat;

public interface Statistic {

	int getId();
}
