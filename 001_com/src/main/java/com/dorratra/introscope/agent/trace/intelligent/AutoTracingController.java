/*
 * Static entry points for autotracing on an InvocationData. Marking goes to AutoTracingHelper and
 * then to AsyncVirtualStack with the same arguments. Querying and clearing use only the helper or
 * the data itself.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;

/**
 * AutoTracingController provides the entry points for marking, querying and
 * clearing autotracing on invocation data.
 */
public class AutoTracingController 
{
	/**
	 * Accepts null and treats it as not marked.
	 */
	public static boolean isMarkedForAutoTracing(InvocationData invData)
	{
		if (invData != null)
		{
			return AutoTracingHelper.checkForAutoTracing(invData);
		}
		return false;
	}
	
	/**
	 * Unlike isMarkedForAutoTracing, there is no null check here, so null data throws
	 * NullPointerException.
	 */
	public static AutoTracingCollectStatus getAutoTracingCollectStatus(InvocationData invData)
	{
		return invData.getAutoTracingCollectStatus();
	}
	
	/**
	 * The priority and regular variants differ only in the boolean passed to both calls: true
	 * here, false in markForAutoTracing.
	 */
	public static void markForPriorityAutoTracing(InvocationData invData, String errorOrTriggerTraceReasonTag, String reasonName)
	{
		AutoTracingHelper.markForAutoTracingInternal(invData, errorOrTriggerTraceReasonTag, reasonName, true);
		
		AsyncVirtualStack.markForAutoTracing(invData, errorOrTriggerTraceReasonTag, reasonName, true);
	}
	
	public static void markForAutoTracing(InvocationData invData, java.lang.String errorOrTriggerTraceReasonKey, java.lang.String reasonName)
	{
		AutoTracingHelper.markForAutoTracingInternal(invData, errorOrTriggerTraceReasonKey, reasonName, false);
		
		AsyncVirtualStack.markForAutoTracing(invData, errorOrTriggerTraceReasonKey, reasonName, false);
	}
	
	/**
	 * Clears through the helper only; AsyncVirtualStack is not called here as it is when marking.
	 */
	public static void clearAutoTracing(InvocationData invData)
	{
		AutoTracingHelper.clearAutoTracingInternal(invData);
	}
	
	/**
	 * Returns if the detailed trigger reason is to be show in the trace or not
	 */
	public static boolean useDetailedTriggerReasonInTrace()
	{
		// Reads the static flag that AutoTracingDetailedTriggerReasonProperty.set writes whenever
		// the property changes.
		return AutoTracingHelper.useDetailedTriggerReason;
	}
}
