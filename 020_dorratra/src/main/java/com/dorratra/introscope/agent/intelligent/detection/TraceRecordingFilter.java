package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Decides whether a thread may record a stack trace.
 */
public interface TraceRecordingFilter {

	/**
	 * @param threadLocalData the recording data of the current thread
	 * @return false keeps the current thread's stack from being recorded
	 */
	boolean shouldRecordTrace(RecordingData threadLocalData);
}
