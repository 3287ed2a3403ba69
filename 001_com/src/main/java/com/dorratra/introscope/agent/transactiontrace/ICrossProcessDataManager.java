package com.dorratra.introscope.agent.transactiontrace;

/**
 * Keeps the platform helpers for cross-process data.
 */
public interface ICrossProcessDataManager {

	void register(IPlatformCrossProcessDataHelper helper);

	void unregister(IPlatformCrossProcessDataHelper helper);
}
