/*
 * Mutable value object pairing the traces captured in an interval with the candidates detected.
 * BaseCircuitBreaker builds one while it resets its counters, and toString renders it as
 * "traces=N, candidates=M" for trace logs.
 */
package com.dorratra.introscope.agent.intelligent.detection.cb;

/**
 * Encapsulates quantitative information of candidate detection operation.
 */
public class CandidateDetectionReport {

	/**
	 * A count of zero here with candidates also zero means nothing was analysed.
	 */
	private int tracesCapured;
	private int candidateDetected;
	
	public CandidateDetectionReport(int tracesCapured, int candidateDetected) {
		this.tracesCapured = tracesCapured;
		this.candidateDetected = candidateDetected;
	}

	public int getTracesCapured() {
		return tracesCapured;
	}

	public void setTracesCapured(int tracesCapured) {
		this.tracesCapured = tracesCapured;
	}

	public int getCandidateDetected() {
		return candidateDetected;
	}

	public void setCandidateDetected(int candidateDetected) {
		this.candidateDetected = candidateDetected;
	}
	
	@Override
	public String toString() {
		return "traces=" + tracesCapured + ", candidates=" + getCandidateDetected();
	}

	
	
}
