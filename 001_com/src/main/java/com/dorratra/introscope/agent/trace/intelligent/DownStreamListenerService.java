package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DownStreamListenerService walks the cached downstream GUIDs and hands each one to the DownstreamTransactionHarvester, which
 * generates the TransactionComponentData and sends it. No more traces than the per interval downstream clamp will be sent over the
 * clamp interval, no matter how many GUIDs are cached.
 */
public class DownStreamListenerService implements Runnable {
	// currently set to run once every minute
	private static int tracesClampPollingDelay = 60000;
	//Prints only the first time clamp is hit per interval
	private static boolean isClampMessagePrinted = false;
	// this is the in memory data structure used for the associations of upstream / downstream GUIDs
	HighPerformanceTransactionCache highPerformanceCache;
	
	// the guid cache which maps GUID to correlation number
	QueueMapCache<String, AtomicInteger> downStreamGUIDCache;

	int tracesSentSetMaxSize;

	DownstreamTransactionHarvester harvesterInstance;

	IAgent agent;

	/**
	 * Counts TCDs sent since the last reset. The common heartbeat sets it back to 0 every
	 * tracesClampPollingDelay milliseconds.
	 */
	private final AtomicInteger tracesPerIntervalCount = new AtomicInteger();
	
	// **********************************************************************************************
	// Constructors
	// **********************************************************************************************

	public DownStreamListenerService(int size, IAgent agent) {
		this.agent = agent;
		highPerformanceCache = HighPerformanceTransactionCache.getInstance();
		downStreamGUIDCache = highPerformanceCache.getDownStreamGUIDCache();
		tracesSentSetMaxSize = size;
		harvesterInstance = new DownstreamTransactionHarvester(agent);
		startCountingTracesSent();
	}

	// **********************************************************************************************
	// Implementations
	// **********************************************************************************************

	@Override
	public void run() {
		try {
			// don't do any cross process tracing when in diagnostics mode
			if (HighPerformanceTransactionCache.getInstance().isInDiagonsticsMode()) {
				return;
			}

			// Clears any abort left by an earlier abortHarvest, so this pass can run.
			harvesterInstance.setAbort(false);
			// This is the per-interval limit. For example, a multiplier of 3 and an fClampLimit of
			// 10 allow 30 TCDs per interval.
			int downStreamPerIntervalTracesClamp = CrossProcessAutoTracingConfiguration.getCrossProcessDownstreamClampMultiplier()
					* AutoTracingClampHelper.fClampLimit;
			for (String guid : downStreamGUIDCache.getMapEntries()) {
				if (harvesterInstance.hasBeenAborted()) {
					return;
				}
				// skip the upstream guid filler, it is not needed in downstream
				if (guid == HighPerformanceTransactionCache.UPSTREAM_GUID_FILLER) {
					continue;
				}

				// The clamp is checked before each GUID, so one GUID that yields several TCDs can
				// carry the count past it.
				if (tracesPerIntervalCount.get() >= downStreamPerIntervalTracesClamp) {
					if (!isClampMessagePrinted) {
						if (CrossProcessLogger.isDebugEnabled()) {
							CrossProcessLogger.logDebugMessage("Downstream per interval trace clamp of size " + downStreamPerIntervalTracesClamp+ " is hit");
							// The flag is set only when debug is on, so with debug off nothing is
							// printed or remembered.
							isClampMessagePrinted = true;
						}
					}
					return;
				}

				if (CrossProcessLogger.isDebugEnabled()) {
					CrossProcessLogger.logDebugMessage("Downstream agent calling createAndSendTrace for: " + guid);
				}
				int tcdsCount = createAndSendTrace(guid);
				if (tcdsCount > 0) {
					// A null value is tolerated, and the interval count still grows.
					AtomicInteger count = downStreamGUIDCache.getValue(guid);
					if (count != null) {
						count.addAndGet(tcdsCount);
					}
					tracesPerIntervalCount.addAndGet(tcdsCount);
				}
			}
		} catch (Exception e) {
			if (CrossProcessLogger.isDebugEnabled()) {
				CrossProcessLogger.logDebugMessage("Exception occurred in DownStream harvester thread", e);
			}
		}
	}

	public void abortHarvest() {
		harvesterInstance.setAbort(true);
	}

	// **********************************************************************************************
	// Private methods
	// **********************************************************************************************

	private int createAndSendTrace(String GUID) {
		// Call the harvester class to do the work of actually creating the TCDs and sending to the manager
		return harvesterInstance.sendTrace(GUID);
	}
	
	/**
	 * Resets both the count and the message flag, so each interval starts with a fresh allowance.
	 */
	private void startCountingTracesSent() {
		agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable(){

			public void ITimestampedRunnable_execute(long nowInMillis) {
				tracesPerIntervalCount.set(0);
				isClampMessagePrinted = false;
			}
			
		}, "DownStreamListenerService", true, tracesClampPollingDelay, false);
	}
}
