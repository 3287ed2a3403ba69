/*
 * Periodically turns recorded stack traces into backend candidates and persists them for
 * instrumentation. Each ExitPointRecordingData passed to registerRecordingData is held in a
 * weak-keyed cache. run() drains every registered entry through harvest(), hands each non-empty
 * bundle to the shared static detector, merges the frames it returns, reports counts and persists
 * each distinct frame. The detector finds nothing until the static init(IAgent) installs a
 * WriteReadPatternDetector, so that call must come before any run can find candidates.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.BaseCandidateFinder;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.TraceRecordingTicketMaster;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ExitPointCandidateFinder extends BaseCandidateFinder {

	private static final Logger.ILoggingHandler LOGGER = ExitPointDetectionConfiguration.getLogger();

	/**
	 * StackTraceElement carries only class and method names, so every persisted candidate is given
	 * this same constant as its signature.
	 */
	private static final String EMPTY_METHOD_SIGNATURE = "";

	/**
	 * Finds nothing until replaced in {@link #init(IAgent)}
	 */
	private static volatile ExitPointDetector detector = new NoOpDetector();

	/**
	 * Guava weak keys: an entry drops out once nothing else strongly references its recording
	 * data, and keys are compared by identity; the Boolean value is only a placeholder.
	 */
	private final Cache<ExitPointRecordingData, Boolean> recordingCache = CacheBuilder.newBuilder().weakKeys().build();

	private final TraceRecordingTicketMaster recordingTicketMaster = TraceRecordingTicketMaster.getInstance();

	private final Random randomWait = new Random();

	private volatile int numberIntervalsToElapse = 5;

	/**
	 * Exclusive bound for the random reschedule delay, kept at numberIntervalsToElapse + 2, so the
	 * default 5 gives a delay of 0 to 6 runs.
	 */
	private volatile int waitIntervalsLimit = numberIntervalsToElapse + 2;

	private ExitPointCandidateFinder() {
	}

	@Override
	public void run() {

		try {
			numberOfRuns.incrementAndGet();
			doRun();
			// Runs only after doRun returns normally; if doRun throws, the catch below logs at
			// debug level and the ticket master is not reset until a later run succeeds.
			recordingTicketMaster.reset();
		} catch (Throwable e) {
			LOGGER.logDebugMessage("Error while finding initial candidates", e);
		}
	}

	protected void doRun() {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage(String.format("Backend Candidate Finder task got scheduled. Task id: %d", numberOfRuns.get()));
		}

		// A set, so a frame reported from several bundles is persisted once.
		Set<StackTraceElement> candidates = new HashSet<StackTraceElement>();
		int tracesCount = 0;
		for (WrappedStackTrace[] traceBundle : harvest()) {
			candidates.addAll(detector.find(traceBundle));
			tracesCount = tracesCount + traceBundle.length;
		}

		SustainabilityMetricsHelper.reportExitPointAnalyzedStacks(tracesCount);
		int numCandidates = candidates.size();
		if (numCandidates > 0) {
			LOGGER.logInfoMessage(new StringBuilder("Backend Candidates: ").append(candidates).toString());
			SustainabilityMetricsHelper.reportExitPointDiscovered(numCandidates);
		}

		for (StackTraceElement candidate : candidates) {
			FilePersistenceService.persistInstrumentation(candidate.getClassName(), candidate.getMethodName(), ExitPointCandidateFinder.EMPTY_METHOD_SIGNATURE, FilePersistenceService.EXIT_POINT_TRACINGS);
		}
		LOGGER.logTraceMessage(new StringBuilder("Backend Candidate Finder task completed. Candidates found: ").append(numCandidates).toString());
	}

	/**
	 * Retrieves and clears the cumulated recordings from all registered recording data
	 */
	private List<WrappedStackTrace[]> harvest() {
		List<WrappedStackTrace[]> stackTraceBundles = new ArrayList<WrappedStackTrace[]>();
		for (ExitPointRecordingData data : recordingCache.asMap().keySet()) {
			WrappedStackTrace[] traceBundle = data.harvest();
			if (traceBundle != null) {
				stackTraceBundles.add(traceBundle);
			}

			final int currentRunId = currentRunNumber();
			// Once the entry's selection run is reached, a picked entry is unpicked, its recording
			// count is reset and its next selection run is moved ahead by
			// nextInt(waitIntervalsLimit), so run 10 with limit 7 gives a run from 10 to 16; a
			// rejected entry only has its status reset.
			if (currentRunId >= data.getRunSelectionId()) {
				if (data.isThreadPicked()) {
					data.setThreadSelectionStatus(false);
					data.setRunSelectionId(currentRunId + randomWait.nextInt(waitIntervalsLimit));
					data.resetRecordingsCount();
				} else if (data.isThreadRejected()) {
					data.resetThreadSelectionStatus();
				}
			}
		}
		return stackTraceBundles;
	}

	public void registerRecordingData(ExitPointRecordingData key) {
		this.recordingCache.put(key, Boolean.TRUE);
	}

	public void setNumberIntervalsToElapse(int numberIntervals) {
		this.numberIntervalsToElapse = numberIntervals;
		this.waitIntervalsLimit = this.numberIntervalsToElapse + 2;
	}

	public static void init(final IAgent agent) {
		detector = new WriteReadPatternDetector(agent);
	}

	public static ExitPointCandidateFinder getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		private static final ExitPointCandidateFinder INSTANCE = new ExitPointCandidateFinder();
	}

	private static class NoOpDetector implements ExitPointDetector {

		@Override
		public Set<StackTraceElement> find(WrappedStackTrace[] stackTraces) {
			return Collections.emptySet();
		}
	}
}
