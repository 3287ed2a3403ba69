/*
 * Harvests cached traces for downstream transaction GUIDs. Each run reads the GUIDs held in the
 * shared HighPerformanceTransactionCache and has a DownstreamTransactionHarvester build and report
 * a trace for each one, unless the cache is in diagnostics mode. A static counter, which the
 * harvester increments after each reported trace and a common-heartbeat behavior resets every
 * minute, caps how many traces go out per interval. abortHarvest makes the rest of the current run
 * skip its GUIDs, and the next run clears the abort flag.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * This class should take care of the downstream harvests
 */
public class DownStreamListenerService implements Runnable
{    
	
	HighPerformanceTransactionCache highPerformanceCache;
	QueueMapCache<String,Boolean> downStreamGUIDCache; 
	int tracesSentSetMaxSize;
	DownstreamTransactionHarvester harvesterInstance;
	/**
	 * Period, in milliseconds, of the heartbeat behavior that resets the per-interval count.
	 */
	private static int tracesClampPollingDelay = 60000; // one minute
	IAgent agent;
	/**
	 * Static and replaced with a new zero counter by each constructor call; the harvester
	 * increments it after every reported trace.
	 */
	public static AtomicInteger tracesPerIntervalCount;
	int downStreamPerIntervalTracesClamp;
	private static boolean isClampMessagePrinted = false;
	
	/**
	 * Each construction adds another resetting behavior to the common heartbeat.
	 */
	public DownStreamListenerService(int size, IAgent agent)
	{
		this.agent = agent;
		highPerformanceCache = HighPerformanceTransactionCache.getInstance();
		downStreamGUIDCache = highPerformanceCache.getDownStreamGUIDCache();
		tracesSentSetMaxSize = size;
		harvesterInstance = new DownstreamTransactionHarvester();
		tracesPerIntervalCount = new AtomicInteger(0);
		// The clamp is a multiplier times the auto-trace clamp limit; for example, a multiplier of
		// 2 and a limit of 10 allow 20 traces per interval.
		downStreamPerIntervalTracesClamp = CrossProcessAutoTracingConfiguration.getCrossProcessDownstreamClampMultiplier() * AutoTracingClampHelper.fClampLimit;
		startCountingTracesSent();
	}
	
	public void run()
	{
		try
		{
			if (!HighPerformanceTransactionCache.getInstance().isInDiagonsticsMode())
			{
				// reset the abort flag for this harvest
				harvesterInstance.setAbort(false);
				// The clamp is recomputed on every run, so changes to the multiplier or the limit
				// take effect at the next harvest.
				downStreamPerIntervalTracesClamp=CrossProcessAutoTracingConfiguration.getCrossProcessDownstreamClampMultiplier()*AutoTracingClampHelper.fClampLimit;
				// iterate through the set and call createAndSendTCD(GUID)
				ArrayList <String> incomingGUIDs = downStreamGUIDCache.getMapEntries();
	
				Iterator<String> iterator = incomingGUIDs.iterator();
	
				while (iterator.hasNext())
				{
					// After an abort the loop still walks the remaining GUIDs but sends none of
					// them.
					String guid = iterator.next();

					// check it the harvesterInstance has been aborted
					if (!harvesterInstance.hasBeenAborted())
					{
						// skip the filler entry and respect the per interval clamp
						if(!guid.equals(HighPerformanceTransactionCache.UPSTREAM_GUID_FILLER) && tracesPerIntervalCount.get() < downStreamPerIntervalTracesClamp)
						{
							if(CrossProcessLogger.isDebugEnabled())
								CrossProcessLogger.logDebugMessage("Downstream agent calling createAndSendTrace for: " + guid);
							createAndSendTrace(guid);
						}
						
						// The message prints at most once per interval, because the reset behavior
						// clears the flag.
						if(tracesPerIntervalCount.get() > downStreamPerIntervalTracesClamp && CrossProcessLogger.isDebugEnabled() && !isClampMessagePrinted)
						{
							isClampMessagePrinted = true;
							CrossProcessLogger.logDebugMessage("Downstream per interval trace clamp of size " + downStreamPerIntervalTracesClamp + " is hit");
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure ends this run quietly, and it is logged only when debug logging is on.
			if(CrossProcessLogger.isDebugEnabled())
				CrossProcessLogger.logDebugMessage("Exception occurred in DownStream harvester thread", e);
		}
	}
	
	// signals the harvester to stop the current harvest
	public void abortHarvest() 
	{
		// Checked both by run() for each GUID and by the harvester for each cached stack, so it
		// stops the harvest between traces.
		harvesterInstance.setAbort(true);
	}
	
	private void createAndSendTrace(String GUID)
	{
		harvesterInstance.sendTrace(GUID);
	}
	
	private void startCountingTracesSent()
	{
		agent.IAgent_getCommonHeartbeat().addBehavior(
			new ITimestampedRunnable()
			{
				public void ITimestampedRunnable_execute(long nowInMillis)
				{
					// Clearing the count reopens the clamp for the next minute, and clearing the
					// flag lets the clamp message print again.
					tracesPerIntervalCount.set(0);
					isClampMessagePrinted = false;
				}
			}
		    , "DownStreamListenerService", true, tracesClampPollingDelay, false);
	}
	
}
