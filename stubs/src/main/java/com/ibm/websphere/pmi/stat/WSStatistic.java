/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: one statistic
 * (com.ibm.websphere.pmi.stat.WSStatistic).
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;

public interface WSStatistic {

	int getId();

	PmiDataInfo getDataInfo();
}
