/*
 * Turns the cached high-performance deep stacks for one transaction GUID into transaction traces
 * and sends them as cross-process autotraces. sendTrace first has the async downstream cache send
 * its own data for the GUID. It then harvests the GUID's cached and transient stacks through
 * IntelligentTransactionHarvesterHelper, using a callback that tags and counts each TCD. Callers
 * can set an abort flag, which is checked before each stack, and they receive the count.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncComponentDownStreamCache;
import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class builds transaction traces from the cached high performance deep stacks of a transaction GUID and sends them
 * through the IntelligentTransactionHarvesterHelper, marked as cross process autotraces.
 *
 */

public class DownstreamTransactionHarvester {
	private final HighPerformanceTransactionCache highPerformanceCache;
	private final AsyncComponentDownStreamCache asyncCache;
	/**
	 * Checked only between stacks, so an abort never interrupts a harvest already in progress.
	 */
	private boolean shouldAbort = false;

	public DownstreamTransactionHarvester(IAgent agent) {
		highPerformanceCache = HighPerformanceTransactionCache.getInstance();
		asyncCache = AsyncVirtualStack.getInstance(agent).getDownstreamCache();
	}

	public void setAbort(boolean flag) {
		shouldAbort = flag;
	}

	public int sendTrace(String transactionGUID) {
		return createAndSendTCD(transactionGUID);
	}

	// **********************************************************************************************
	// Private methods
	// **********************************************************************************************

	/**
	 * This is the method which does the heavy lifting of actually constructing the TCDs from the high performance stack data and sending them
	 */

	private int createAndSendTCD(final String transactionGUID) {
		// Its result is not included in the count this method returns.
		asyncCache.createAndSendTCD(transactionGUID);
		Iterable<HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack> transientDeepStacks = highPerformanceCache
				.getTransientForTransactionTrace(transactionGUID);
		HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack[] deepStacks = highPerformanceCache.getForTransactionTrace(transactionGUID);

		// With no stacks of either kind, the method returns 0 and never adds the GUID upstream.
		if (deepStacks == null && transientDeepStacks == null) {
			return 0;
		}

		// Uses an AtomicInteger because the anonymous callback can capture only effectively final
		// locals.
		final AtomicInteger tcdsCount = new AtomicInteger();
		
		IntelligentTransactionHarvesterHelper.TCDPreSendCallback beforeSendingCallback = new IntelligentTransactionHarvesterHelper.TCDPreSendCallback() {
			@Override
			public TransactionComponentData beforeSending(TransactionComponentData tcd) {
				if (CrossProcessLogger.isDebugEnabled()) {
					CrossProcessLogger.logDebugMessage("Downstream agent sent the TT for: " + transactionGUID);
				}
				// Tags each TCD as a normal cross-process autotrace and counts it before returning
				// it for sending, so the count covers every TCD that reaches this point.
				tcd.setParameterValue("Trace Type", "Normal");      
				tcd.setParameterValue("Trace Reason", "Autotrace");
				tcd.setParameterValue("Autotrace Trigger Criteria", "Cross Process Trigger");      
				SustainabilityMetricsHelper.reportNumberOfTracesFromCacheMetric(1);
				tcdsCount.incrementAndGet();
				return tcd;
			}
		};
		
		boolean success = false;
		if (deepStacks != null) {
			for (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack : deepStacks) {
				// An abort returns the count so far and skips adding the GUID to the upstream
				// cache.
				if (shouldAbort) {
					return tcdsCount.get();
				}

				try {	
					success = IntelligentTransactionHarvesterHelper.harvestFromHpTracerWithNormalTcdMap(deepStack, deepStack.sIntelligentThreadLocalObject.fTopTCDElements, beforeSendingCallback);
				} catch (Exception e) {
					if (CrossProcessLogger.isDebugEnabled()) {
						CrossProcessLogger.logDebugMessage("Transaction trace from cache had a failure for: " + transactionGUID, e);
					}
				} finally {
					// Runs whether or not harvesting threw: the stack is dropped from the GUID
					// cache and reset, and only then marked not in use.
					highPerformanceCache.removeFromGuidCache(deepStack);
					deepStack.reinit();
					deepStack.trySetInUse(false);
				}
			}
		}
		
		if (transientDeepStacks != null) {
			for (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack : transientDeepStacks) {
				if (shouldAbort) {
					return tcdsCount.get();
				}

				// Transient stacks are harvested the same way, but they are not removed, reset or
				// released here.
				try {
					success = IntelligentTransactionHarvesterHelper.harvestFromHpTracerWithNormalTcdMap(deepStack, deepStack.sIntelligentThreadLocalObject.fTopTCDElements, beforeSendingCallback);
				} catch (Exception e) {
					if (CrossProcessLogger.isDebugEnabled()) {
						CrossProcessLogger.logDebugMessage("Transaction trace from cache had a failure for: " + transactionGUID, e);
					}
				}
			}			
		}
		
		//only add to upstream cache after all stacks were processed (if the last completed harvest succeeded)
		if (success) {
			// Example: if the first stack succeeds and the second throws, success stays true and
			// the GUID is added; if the second returns false instead, the GUID is not added.
			highPerformanceCache.addUpstreamGUID(transactionGUID);
		}

		return tcdsCount.get();
	}

	public boolean hasBeenAborted() {
		return shouldAbort;
	}
}
