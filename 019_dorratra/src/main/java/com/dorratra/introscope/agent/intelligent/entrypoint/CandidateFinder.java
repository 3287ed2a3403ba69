/*
 * Drains queued stack traces from StackTraceRepository and runs each one through the admin's
 * entry-point rule engine. When FrontEndCandidateAnalyzer is initialised, every resulting
 * candidate is added to it as an initial front-end candidate. A static counter, starting at 1,
 * counts runs, and queue length and processed count go to sustainability metrics. After a run that
 * leaves the repository empty, the recording counter is reset.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecordingController;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of {@link Runnable} to find initial candidates for entrypoint detection.
 *
 */
public class CandidateFinder implements Runnable {

	private static final int RUNS_INITIAL_VALUE = 1;
	/**
	 * Static, so it is shared across instances; after resetRuns it reads 1, and the first run
	 * raises it to 2.
	 */
	private static AtomicInteger numberOfRuns = new AtomicInteger(RUNS_INITIAL_VALUE);

	@Override
	public void run() {

		try {

			// Incremented before doRun, so currentRunNumber during a run already includes that
			// run.
			numberOfRuns.getAndIncrement();

			doRun();

			// Checked after draining; if traces arrived meanwhile, the recordings counter is left
			// as it is.
			if (StackTraceRepository.isEmpty()) {

				StackTraceRecordingController.resetRecordingsCounter();
			}

		} catch (Exception e) {
			// An exception ends this run early; it is only logged at debug level and not rethrown.
			Logger.logDebugMessage("Error while finding initial candidates", e);
		}
	}

	protected void doRun() {

		Logger.logTraceMessage("Initial Candidate Finder got scheduled.");
		
		// Logging the repository size when candidate finder
		// is scheduled
		
		SustainabilityMetricsHelper.reportStackQueueLength(StackTraceRepository.size());
		
		IndexAwareTraceElement[] trace = StackTraceRepository.pollWrappedTrace();

		int counter = 0;

		// Stops on null or on an empty array, so an empty trace ends the drain even if more traces
		// are queued.
		while (trace != null && trace.length > 0) {

			process(trace);
			
			counter++;
						
			trace = StackTraceRepository.pollWrappedTrace();
		}

		Logger.logTraceMessage("Initial Candidate Finder completed. Traces processed: " + counter);
		
		// Logging the total number of traces processed when 
		// candidate finder was scheduled
		
		SustainabilityMetricsHelper.reportAnalyzedStacks(counter);
		
	}

	private void process(IndexAwareTraceElement[] trace) {

		Logger.logDebugMessage("Started processing stack trace.");
		
		if (Logger.isTraceEnabled()) {
			Logger.logTraceMessage("Stack Trace size : " + trace.length);
		}
		
		RuleEngine ruleEngine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();

		List<IndexAwareTraceElement> candidates = null;

		// preExecute prepares the trace and execute applies the rules; a null result reports no
		// candidates.
		candidates = ruleEngine.execute(ruleEngine.preExecute(trace));
		
		int size = 0;
		if(candidates != null){
			size = candidates.size();

			Logger.logDebugMessage("Number of initial candidates found: " + size);

			if (Logger.isTraceEnabled()) {
				Logger.logTraceMessage("Initial Candidates: " + candidates);
			}
			if(FrontEndCandidateAnalyzer.isInitialized()){
				for(IndexAwareTraceElement candidate : candidates){						 					
					// Only class and method names are passed, with NULL_DESCRIPTOR in place of a
					// descriptor.
					FrontEndCandidateAnalyzer.addInitialFrontEndCandidate(candidate.getClassName(), candidate.getMethodName(), FrontEndCandidateAnalyzer.NULL_DESCRIPTOR);
				}				
			}
		}

	}

	public static int currentRunNumber() {
		return numberOfRuns.get();
	}

	/**
	 * Restores the run counter to its starting value of 1.
	 */
	public static void resetRuns() {
		numberOfRuns.set(RUNS_INITIAL_VALUE);
	}
}
