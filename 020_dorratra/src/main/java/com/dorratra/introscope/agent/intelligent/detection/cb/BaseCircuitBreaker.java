package com.dorratra.introscope.agent.intelligent.detection.cb;

import com.dorratra.introscope.agent.intelligent.detection.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic implementation for circuit breaker.
 * 
 * The delegates, such as {@link #shouldRunCircuitBreaker()}, must be
 * aware of Thread safety. That is, if they access any class member variables (for e.g.
 * timers, counters, etc.) then they must ensure thread-safety.
 */
public abstract class BaseCircuitBreaker implements CircuitBreaker, Runnable,
                                                                  CandidateFinderExecutionListener {

	
	public static enum CircuitState {
		OPEN, CLOSED
	}
	
	// The size of the sample to consider for determining the trip
	private static final int MIN_TRACES = 1;
	
	private final String moduleName;
	private final int maxWaitIntervals;
	
	/**
	 * Volatile because other threads can read the state through getCircuitState(); isCircuitOpen
	 * mirrors it for the decisions made in run().
	 */
	private volatile CircuitState state = CircuitState.CLOSED;
	
	// Timing specific information
	private int runId = 0;
	private int currentWaitIntervals = 0;
	private boolean isCircuitOpen = false;
	private int closeRunId = -1;
	
	private AtomicInteger numTraces = new AtomicInteger(0);
	private AtomicInteger candidates = new AtomicInteger(0);
	
	protected BaseCircuitBreaker(String moduleName, int maxWaitIntervals) {
		this.moduleName = moduleName;
		this.maxWaitIntervals = maxWaitIntervals;
	}
	
	/**
	 * To be used by subclasses to determine some special scenarios at runtime.
	 */
	protected int getRunId() {
		return this.runId;
	}
	
	/**
	 * Pre-increment, so the first run id is 1 and an id of 0 means no run yet.
	 */
	private int getNextRunId() {
		return ++this.runId;
	}
	
	public void run() {
		int id  = getNextRunId();
		Logger.logTraceMessage(moduleName + " - Circuit Breaker run id:" + id);
		
		if (shouldRunCircuitBreaker()) {
			// Harvesting zeroes the counters. Each report covers only the traces since the last
			// harvest, and skipped runs let counts build up.
			CandidateDetectionReport report = harvestAndReset();

			boolean trace = Logger.isTraceEnabled();
			if (trace) {
				Logger.logTraceMessage(moduleName + "- Candidate detection report: " + report);
				Logger.logTraceMessage(moduleName + "- Circuit state before run: " + state + 
						", Current wait intervals before run: " + currentWaitIntervals + 
						", Current run id for closing circuit: " + closeRunId);
			}
			
			// Check if we have succeeding into the last interval
			if (hasSucceededInInterval(report)) {
				// Close the circuit if it is open
				if (isCircuitOpen) {
					closeCircuit();
				}
				
				// Reset the any counters and record about circuit tripping
				resetCounters();
			} else if (checkHealth(report)) {
				// Considered healthy, so close the circuit
				closeCircuit();
			} else if (shouldTrip(report)) {
				openCircuit();
			}
			
			if (trace) {
				String msg = moduleName + "- Circuit state after run: " + state + 
						", Current wait intervals after run: " + currentWaitIntervals + 
						", New run id for closing circuit: " + closeRunId;
				Logger.logTraceMessage(msg);
								
			}
		}
	}	
	
	protected abstract boolean shouldRunCircuitBreaker();
	
	public CircuitState getCircuitState() {
		return state;
	}
	
	protected void setCircuitState(CircuitState state) {
		this.state = state;
	}
		
	protected boolean isCircuitOpen() {
		return CircuitState.OPEN.equals(getCircuitState());
	}
	
	protected boolean isCircuitClosed() {
		return CircuitState.CLOSED.equals(getCircuitState());
	}
	
	public boolean shouldTrip(CandidateDetectionReport report) {
		return hasFailedInInterval(report) && !isCircuitOpen;
	}

	private boolean hasSucceededInInterval(CandidateDetectionReport report) {
		return report.getCandidateDetected() > 0;
	}

	private boolean hasFailedInInterval(CandidateDetectionReport report) {
		return (report.getTracesCapured() >= MIN_TRACES && report.getCandidateDetected() == 0);
	}
	
	public boolean checkHealth(CandidateDetectionReport cdr) {
		// The report is ignored; only the run id reached decides.
		return (isCircuitOpen && this.runId >= closeRunId);
	}

	private void openCircuitInternal() {
		setCircuitState(CircuitState.OPEN);
	}

	private void closeCircuitInternal() {
		setCircuitState(CircuitState.CLOSED);
	}

	public void openCircuit() {
		Logger.logDebugMessage(moduleName + " - Tripping circuit");
		openCircuitInternal();
		isCircuitOpen = true;
		
		// Adaptive wait interval for checking candidate detection
		//   Double the number of wait intervals when tripping back again in succession
		//   The intervals are ceiled out
		if (currentWaitIntervals >= maxWaitIntervals) {
			// No use increasing further, just start fresh ...
			currentWaitIntervals = 1;
		} else if (closeRunId > 0 && (runId == closeRunId + 1)) {
			// The last time, since we were still open and found no candidates, so double the wait ...
			currentWaitIntervals = 2 * currentWaitIntervals;
		} else {
			// This is a fresh open or was closed preceeding ...
			currentWaitIntervals = 1;
		}
			
		// Set the next run id when to close
		closeRunId = runId + currentWaitIntervals;
	}
	
	public void closeCircuit() {
		Logger.logDebugMessage(moduleName + " - Closing back circuit");
		closeCircuitInternal();
		isCircuitOpen = false;
	}

	private void resetCounters() {
		this.closeRunId = -1;
		this.currentWaitIntervals = 0;
	}	
	
	/**
	 * To be used by subclasses to determine some special scenarios at runtime.
	 */
	protected int getCloseRunId() {
		return this.closeRunId; 
	}
	
	protected int getCurrentWaitIntervals() {
		return this.currentWaitIntervals;
	}
	
	protected void setCurrentWaitIntervals(int intervals) {
		this.currentWaitIntervals = intervals;
	}
	
	/**
	 * Also discards any counts not yet harvested.
	 */
	protected void reset() {
		this.runId = 0;
		setCircuitState(CircuitState.CLOSED);
		isCircuitOpen = false;
		harvestAndReset();
		resetCounters();
	}
	
	/**
	 * Guards both counters as a pair, so a harvest never sees candidates without the traces added
	 * with them.
	 */
	private Object STATS_LOCK  = new Object();
	
	public void reportTraceAnalysisResult(int traces, int candidates) {
		synchronized (STATS_LOCK) {
			this.candidates.addAndGet(candidates);
			this.numTraces.addAndGet(traces);
		}
	}
	
	private CandidateDetectionReport harvestAndReset() {
		CandidateDetectionReport cdr;
		synchronized (STATS_LOCK) {
			cdr = new CandidateDetectionReport(numTraces.getAndSet(0), candidates.getAndSet(0));
		}
		return cdr;
	}
	


}
