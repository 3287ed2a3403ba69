package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * State of one pass of the rule chain over one trace element: whether the element is marked as a
 * candidate, and the candidate limits the rules may look at.
 */
public interface ExecutionStatus {

	void markAsCandidate();

	void unMarkAsCandidate();

	boolean isMarkedAsCandidate();

	/**
	 * The most candidates the engine picks from one trace.
	 */
	int getMaxInitialCandidates();

	/**
	 * The candidates the engine had already picked from the trace when this pass started.
	 */
	int getInitialCandidatesCount();
}
