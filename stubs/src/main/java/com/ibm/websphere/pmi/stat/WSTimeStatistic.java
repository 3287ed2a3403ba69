/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 6 API: an average of times
 * (com.ibm.websphere.pmi.stat.WSTimeStatistic); the agent probes for it by name to tell the
 * version 6 API.
 */
package com.ibm.websphere.pmi.stat;

public interface WSTimeStatistic extends WSAverageStatistic {
}
