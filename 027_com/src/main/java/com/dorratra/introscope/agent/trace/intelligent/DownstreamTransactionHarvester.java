package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;

/**
 * Builds and reports transaction traces from the cached virtual stacks of a GUID.
 */
public class DownstreamTransactionHarvester
{
	private HighPerformanceTransactionCache highPerformanceCache; 
	/**
	 * Checked before each stack in createAndSendTCD. The listener service sets it back to false at
	 * the start of every harvest.
	 */
	private boolean shouldAbort = false;
	
	public DownstreamTransactionHarvester()
	{
		highPerformanceCache = HighPerformanceTransactionCache.getInstance();
	}
	
	public void setAbort(boolean flag)
	{
		shouldAbort = flag;
	}

	
	public void sendTrace(String transactionGUID)
	{
		HashMap tcdHash = new HashMap();
		createAndSendTCD(tcdHash, transactionGUID);
	}

	// fixes the timing data against the parent and strips the "Total Methods" parameter, recursively
	public static void validateTransactionFromIntelligentInstrumentation(TransactionComponentData root, TransactionComponentData parent)
	{
		// The top-level call passes null, so the root keeps its own timing and each child is fixed
		// against its parent.
		if (parent != null)
		{
			root.fixTimingData(parent);
		}
		if (root.getParameterValue("Total Methods") != null)
		{
			root.getParameters().remove("Total Methods");
		}
		int numChildren = root.getSubNodeCount();
		if (numChildren > 0)
		{
			TransactionComponentData[] children = root.getSubNodes();
			for (int i = 0; i < numChildren; i++)
			{
				validateTransactionFromIntelligentInstrumentation(children[i], root);
			}
		}
	}

	/*
	 * Method for finding Root Node object, building the TCD tree, and creating
	 * Business Transaction TCD
	 */
	private void createAndSendTCD(HashMap tcdHash, String transactionGUID)
	{
		// A null result means nothing is cached for this GUID, and that is counted as a cache
		// miss.
		HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack[] deepStacks = highPerformanceCache.getForTransactionTrace(transactionGUID);
		
		if(deepStacks == null) 
		{
			SustainabilityMetricsHelper.reportNumberOfTracesMissedInCacheMetric(1);
			return;
		}
		
		// Overwritten for each unsent stack, so it reflects the last one handled. A thrown
		// exception leaves the previous value in place.
		boolean success = false;
		for(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack : deepStacks)
		{
			// An abort returns at once, so the upstream GUID is not recorded even if earlier
			// stacks were sent.
			if (shouldAbort)
				return;
			
			// Stacks that were already sent are skipped here and are not removed or reset.
			if(!deepStack.hasTraceBeenSent())
			{
				try
				{
					tcdHash.clear();
					success = createAndSendTCDHelper(tcdHash, transactionGUID, deepStack);
				}
				catch(Exception e) 
				{
					if(CrossProcessLogger.isDebugEnabled())
						CrossProcessLogger.logDebugMessage("Transaction trace from cache had a failure for: " + transactionGUID, e);
				}
				finally
				{
					// Runs on success, on failure and on an exception, so every unsent stack is
					// removed from the cache, reinitialized and released exactly once.
					highPerformanceCache.removeFromGuidCache(deepStack); // remove entry from cache
					
					deepStack.reinit();
					deepStack.trySetInUse(false);
				}
			}
		}
		
		if(success)
		{
			highPerformanceCache.addUpstreamGUID(transactionGUID);
		}
	}
	
	private boolean createAndSendTCDHelper( HashMap tcdHash,  String transactionGUID, HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack)
	{
		IntelligentInstrumentationThreadLocalObject tlObj = deepStack.sIntelligentThreadLocalObject;
		HashMap normalTcdHash = tlObj.fTopTCDElements;
		// Stack elements are indexed from 1, and index 1 is the top element.
		IIntelligentInstrumentationStackElement topElement = deepStack.getElementAt(1);

		// create TCDs for all elements in the stack
		// find the top element in the stack and set its tcd into tcd HashMap
		// call IntelligentTransactionHarvesterHelper.joinTCDSubTrees(deepStack) after creating all the elements with transaction component data in the stack

		// get the inv id of the element
		int topElementInvID = topElement.getInvocationId();

		// An invocation id of -1 means no top invocation exists, so nothing is sent; the caller
		// still releases the stack.
		if (topElementInvID == -1)
		{
			return false;
		}

		// get its respective tcd from the tcd hashmap 
		TransactionComponentData normalRootTcd = (TransactionComponentData) normalTcdHash.get(topElementInvID);
		// Without a matching normal TCD nothing is reported and false is returned.
		if (normalRootTcd != null)
		{
			// set tcd in the hashmap for each stack element in the stack

			int stackElements = deepStack.getStackElementCount();

			// for all the elements except the top element
			for (int i = 2; i <= stackElements; i++)
			{
				// set the respective tcd values first - populate the tcd map only for those elements left
				IIntelligentInstrumentationStackElement stackElement = (IIntelligentInstrumentationStackElement) deepStack.getElementAt(i);
				// Index 1 is skipped because its TCD comes from the normal trace map and is set
				// below.
				IntelligentTransactionHarvesterHelper.createTcd(stackElement);
			}

			// now add the root TCD back to the top stack element
			deepStack.getElementAt(1).setTransactionComponentData(normalRootTcd);

			// Stays null for Business Segment resources or when building fails, and in that case
			// the normal root TCD is reported instead.
			TransactionComponentData bizDefComponent = null;

			// No instrumentation for business segment so we don't need to build business transaction object; we
			// have all of the fields and values we need.
			if (!normalRootTcd.getResource().startsWith("Business Segment"))
			{
				// construct business transaction TCD
				bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(normalRootTcd);

				if(bizDefComponent != null)
				{
					HighPerformanceIntelligentStackHelper.realizeSubcomponent(bizDefComponent);

					bizDefComponent.getParameters().put("Trace Type", "Normal");					
				}
			}

			// populate all the subcomponents
			IntelligentTransactionHarvesterHelper.joinTCDSubTrees(deepStack);
			
			if(CrossProcessLogger.isDebugEnabled())
				CrossProcessLogger.logDebugMessage("Downstream agent sent the TT for: " + transactionGUID);

			// now report the business def component or the normal root tcd,
			// depending on what was available
			if (bizDefComponent != null)
			{
				validateTransactionFromIntelligentInstrumentation(bizDefComponent, null);
				bizDefComponent.getParameters().put("Autotrace Trigger Criteria", "Cross Process Trigger");
				HighPerformanceIntelligenceStackElement.getAgent().IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(bizDefComponent);
			}
			else
			{
				validateTransactionFromIntelligentInstrumentation(normalRootTcd, null);
				normalRootTcd.getParameters().put("Autotrace Trigger Criteria", "Cross Process Trigger");
				HighPerformanceIntelligenceStackElement.getAgent().IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(normalRootTcd);
			}
			
			SustainabilityMetricsHelper.reportNumberOfTracesFromCacheMetric(1);
			// Counts toward the per-interval clamp that DownStreamListenerService checks.
			DownStreamListenerService.tracesPerIntervalCount.getAndIncrement();
			
			deepStack.doOnTraceSendEvent();
			return true;
		}
		
		return false;

	}
	
	public boolean hasBeenAborted()
	{
		return shouldAbort;
	}
}
