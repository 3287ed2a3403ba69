package com.dorratra.introscope.agent.intelligent.detection.cb;

/**
 * Told what each candidate finder run found.
 */
public interface CandidateFinderExecutionListener {

	/**
	 * @param traces the stack traces analysed
	 * @param candidates the candidates found in them
	 */
	void reportTraceAnalysisResult(int traces, int candidates);
}
