package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Counts the stack traces a thread recorded.
 */
public interface RecordingCounter {

	int getRecordingsCount();

	/**
	 * @return the count after the increment
	 */
	int incrementAndGetRecordingsCount();

	void resetRecordingsCount();
}
