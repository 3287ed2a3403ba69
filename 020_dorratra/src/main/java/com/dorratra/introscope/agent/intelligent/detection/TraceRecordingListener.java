package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Told when a thread recorded a stack trace.
 */
public interface TraceRecordingListener {

	/**
	 * Called on the recording thread after its trace has been kept.
	 */
	void notifyOnRecording(RecordingData threadLocalData);
}
