package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Persists what boundary detection decided: methods to trace and methods to skip.
 */
public interface IPersistenceService {

	/**
	 * @return true if the skip was persisted
	 */
	boolean persistSkip(String className, String methodName, String signature);

	/**
	 * @param probeIndex the index of the probe whose method is skipped
	 * @return true if the skip was persisted
	 */
	boolean persistSkip(int probeIndex);

	/**
	 * @return true if the tracing was persisted
	 */
	boolean persistTracing(String className, String methodName, String signature);

	/**
	 * @param probeIndex the index of the probe whose method is traced
	 * @return true if the tracing was persisted
	 */
	boolean persistTracing(int probeIndex);
}
