/*
 * Holds what rules share while one pass runs over a trace element: a candidate mark that any rule
 * may set or clear, and two candidate limits fixed at construction for the rules to read.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Status of one rule pass; starts unmarked.
 */
public class RulesExecutionStatus implements ExecutionStatus {

	private final int fMaxInitialCandidates;
	private final int fInitialCandidatesCount;
	private boolean fMarkedAsCandidate = false;

	public RulesExecutionStatus(int maxInitialCandidates, int initialCandidatesCount) {
		fMaxInitialCandidates = maxInitialCandidates;
		fInitialCandidatesCount = initialCandidatesCount;
	}

	public void markAsCandidate() {
		fMarkedAsCandidate = true;
	}

	/**
	 * Lets a later rule in the chain undo a mark set by an earlier one, since all rules of the
	 * pass share this object.
	 */
	public void unMarkAsCandidate() {
		fMarkedAsCandidate = false;
	}

	public boolean isMarkedAsCandidate() {
		return fMarkedAsCandidate;
	}

	public int getMaxInitialCandidates() {
		return fMaxInitialCandidates;
	}

	public int getInitialCandidatesCount() {
		return fInitialCandidatesCount;
	}
}
