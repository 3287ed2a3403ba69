package com.dorratra.introscope.agent.intelligent.detection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduled task that analyses the recorded stack traces for boundary candidates. Its run number
 * tells the thread selectors when a thread may record again.
 */
public abstract class BaseCandidateFinder implements Runnable {

	/**
	 * The runs so far; a subclass increments it at the start of each run.
	 */
	protected final AtomicInteger numberOfRuns = new AtomicInteger(0);

	/**
	 * @return the number of the current run, 0 before the first
	 */
	public int currentRunNumber() {
		return numberOfRuns.get();
	}

	/**
	 * Analyses the traces recorded since the last run.
	 */
	protected abstract void doRun();
}
