package com.dorratra.introscope.agent.intelligent.detection.cb;

/**
 * Stops a detection for a while when its runs find no candidates.
 */
public interface CircuitBreaker {

	/**
	 * @return true when the report calls for opening the circuit
	 */
	boolean shouldTrip(CandidateDetectionReport report);

	/**
	 * @return true when an open circuit may close again
	 */
	boolean checkHealth(CandidateDetectionReport report);

	void openCircuit();

	void closeCircuit();
}
