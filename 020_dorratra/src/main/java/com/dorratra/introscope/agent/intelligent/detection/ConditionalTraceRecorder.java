package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Records a stack trace for a thread when its recording data qualifies.
 */
public interface ConditionalTraceRecorder {

	/**
	 * @param threadLocalRecData the recording data of the current thread
	 * @param stackTraceProvider gives a trace already taken, or null for the recorder to take its own
	 * @return true if the trace qualified for recording
	 */
	boolean record(RecordingData threadLocalRecData, StackTraceProvider stackTraceProvider);
}
