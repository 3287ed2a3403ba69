package com.dorratra.introscope.agent.trace.intelligent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class used to throttle the traces identified by autotracing.
 * 
 * <h3>Design notes</h3>
 * 
 * Clamping relies on resetting a counter periodically. On reset the counter 
 * is set to zero so that the first element added subsequently will bring it to 
 * 1. When the element is added the counter is compared to the clamp limit so that
 * counter == fClampLimit is accepted but counter > fClampLimit is not.
 */
public class AutoTracingClampHelper
{ 
	
	public static String kMessage = "Resetting autotraces counter. Number of autotraces identified in this interval: ";
	
	/**
	 * Member variable to maintain the number of the traces identified by autotracing
	 * agent in the current interval
	 */
	private static volatile AtomicInteger fTracesPerInterval = new AtomicInteger(0);
	
	/**
	 * Member variable to maintain the number of the traces identified as priority
	 * traces by autotracing agent in the current interval
	 */
	private static volatile AtomicInteger fPriorityTracesPerInterval = new AtomicInteger(0);
	
	/**
	 * Member variable to maintain the limit of the traces processed by autotracing
	 * agent in an interval
	 */
	public static volatile int fClampLimit = 0;
	
	/**
	 * Member variable to maintain the limit of the priority traces processed by 
	 * autotracing agent in an interval
	 */
	public static volatile int fPriorityClampLimit = 0;

	/**
	 * Helper method to reset the counters
	 */
	public static void resetCounter()
	{
		resetTraceCounter();
		resetPriorityTraceCounter();
	}
	
	private static void resetTraceCounter()
	{
		// getAndSet reads and zeroes in one atomic step, so an increment is counted in exactly one
		// interval.
		int value = fTracesPerInterval.getAndSet(0);
		
		if (Logger.isDebugEnabled()) 
			Logger.logDebugMessage(kMessage + value);
		
		int clampedTraces = 0;
		int tracesMatched = value;
		// Only the excess over the limit counts as clamped. With limit 10 and 13 matched, 3 are
		// reported; at or below the limit, 0.
		if (tracesMatched > fClampLimit)
		{
			clampedTraces = tracesMatched - fClampLimit;
		}
		
		SustainabilityMetricsHelper.reportAutoTracingSustainabilityMetricsClamped(clampedTraces);
	}
	
	private static void resetPriorityTraceCounter() 
	{
		int value = fPriorityTracesPerInterval.getAndSet(0);
		
		if (Logger.isDebugEnabled()) 
			Logger.logDebugMessage(kMessage + value);
		
		int clampedTraces = 0;
		int tracesMatched = value;
		if (tracesMatched > fPriorityClampLimit)
		{
			clampedTraces = tracesMatched - fPriorityClampLimit;
		}
		
		SustainabilityMetricsHelper.reportAutoTracingSustainabilityMetricsPriorityClamped(clampedTraces);
	}
	
	/**
	 *Method to check if the number of traces does not exceed the clamp limit defined.
	 */
	
	public static boolean checkClampAndIncrement()
	{
		// The counter also grows for rejected traces, so the reset logs every match. With the
		// default limit of 0, every call returns false.
		fTracesPerInterval.getAndIncrement();
		return (fTracesPerInterval.get() <= fClampLimit);
	}
	
	/**
	 *Method to check if the number of priority traces does not exceed the clamp limit defined.
	 */
	
	public static boolean checkPriorityClampAndIncrement() 
	{
		// Same rule as checkClampAndIncrement, against the separate priority counter and limit.
		fPriorityTracesPerInterval.getAndIncrement();
		return (fPriorityTracesPerInterval.get() <= fPriorityClampLimit);
	}
}
