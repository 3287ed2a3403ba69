/*
 * Measures per-thread CPU time across a traced call and records it as an integer average per
 * component name. A single static ICpuUsageReporter is looked up lazily and shared by all
 * instances. A negative CPU start time on the InvocationData means none was taken. Start records
 * the start time once and registers this tracer as the parameter callback. Finish records the
 * finish time once, then the superclass flow calls doOnEndTrace, which takes the non-negative
 * difference. If the lookup or a read fails, the reporter is cleared and marked hopeless, so later
 * traces skip both start and finish work, including the superclass calls.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.trace.ICpuUsageReporter;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 *	MethodCPUTimer reports the difference in cpu time instead of wallclock time.
 */

public class MethodCPUTimer extends ASingleMetricTracerFactory implements IInvocationDataParameterCallback 
{ 
	
	/**
	 * Key under which the CPU time is added to the invocation parameters.
	 */
	private static final String CPU_TIME_PARAM_KEY = "CPU Time";
	
	/**
	 * One combining updater, shared by every instance, is used for all repository updates.
	 */
	private static final IUpdater updater = UpdaterFactory.getCombiningUpdater();
	
	public MethodCPUTimer(IAgent agent, AttributeListing config, ProbeIdentification pi, Object sampleCalleeObj)
	{        
		super(agent, config, pi, sampleCalleeObj);
		// Triggers the reporter lookup at construction, so a missing reporter is logged early; the
		// returned value is ignored.
		getCPUUsageReporter(agent);
	}

	
	
	public void ITracer_startTrace(int internalID, InvocationData data)  
	{
		ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
		// With no reporter the superclass start is skipped too, so this tracer records nothing for
		// the call.
		if (reporter != null)
	 	{
	 		// A start time already recorded on this InvocationData is kept rather than
	 		// overwritten.
	 		if (data.getCPUStartTime() < 0)
	 		{
	 			data.setCPUStartTime(getCPUUsage(reporter));
	 		}
	 		data.setParameterCallback(this);
			super.ITracer_startTrace(internalID, data);	 		
	 	}
	}
	

	
	public void ITracer_finishTrace(int internalID, InvocationData data)  
	{
		ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
		// If the reporter was cleared after the start, the superclass finish is skipped as well.
		if (reporter != null)
		{
			long startTime = data.getCPUStartTime();
			if (startTime >= 0) //	Only get the finish time if we got a start time
			{
				long finishTime = data.getCPUFinishTime();
				// A finish time already recorded on the data is kept.
				if (finishTime < 0)
				{
					// A failed read returns 0, which calculateCPUTime turns into 0 elapsed (start
					// 120, finish 0 gives 0).
					finishTime = getCPUUsage(reporter);
					data.setCPUFinishTime(finishTime);
				}	
			}
			super.ITracer_finishTrace(internalID, data);
		}
	}
	
    protected IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder)
    {
    	// A new RepositoryFactory is built on each call, bound to the agent's accumulator factory
    	// and the fHighConcurrency flag.
    	RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
    	return rf.safeGetIntegerAverageDataAccumulator(getComponentName(data), metricHolder);
    }

	protected void doOnStartTrace(int internalID, IStackElement data, ISingleMetricHolder mh) {}
	
	/**
	 * measure the cpu time.  update the repository
	 * data type InvocationData
	 */
	protected void doOnEndTrace(int internalID, IStackElement data, ISingleMetricHolder mh)  
	{
	    if (mh == null)
		{
	    	return;
		}
		// Extract cpu meta data from command
		InvocationData invData = (InvocationData) data;
		long startTime = invData.getCPUStartTime();
		// Start 40 and finish 55 give 15, which is passed to the repository with the start time
		// and the invocation hash.
		long tdiff = calculateCPUTime(startTime, invData.getCPUFinishTime());
		int hashCode = invData.hashCode();
		mh.getRepository().update(updater, tdiff, startTime, hashCode);
	}
	
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		// A difference of 15 is stored as "15 (ms)".
		parameters.put(
			CPU_TIME_PARAM_KEY, 
			String.format("%d (ms)", Long.valueOf(calculateCPUTime(data.getCPUStartTime(), data.getCPUFinishTime())))
			);
	}

	private long getCPUUsage(ICpuUsageReporter reporter)
	{
		try
		{
			return reporter.ICpuUsageReporter_getCpuUsage();
		} catch (InformationNotAvailableException inae){
			// Clearing here disables CPU timing for every instance from now on, not only this one.
			clearCPUUsageReporter();
			getAgent().IAgent_getModuleFeedback().debug("Misconfigured platform monitor threw an exception when attempting to access per thread CPU usage");
			getAgent().IAgent_getModuleFeedback().debug(inae);
			return 0;
		}
	}
	
	private long calculateCPUTime(long startTime, long finishTime)
	{
		long result = 0;
		// Only a strictly later finish counts; equal or earlier values, such as start 50 and
		// finish 50, give 0.
		if (finishTime > startTime)
		{
			result = finishTime - startTime;
		}
		return result;
	}
	
	//  ************************ Class methods ***************************
	
	private static boolean isHopeless;
	/**
	 * Shared by all instances; null while isHopeless is false means the lookup has not been tried
	 * yet.
	 */
	private static ICpuUsageReporter reporter;
	
	private static ICpuUsageReporter getCPUUsageReporter(IAgent agent)
	{
		// An unsynchronized check first, so the locked lookup runs only while no reporter is
		// known.
		if (!isHopeless && reporter == null)
		{
			lookupCPUUsageReporter(agent);
		}
		return reporter;
	}
	
	private static synchronized void lookupCPUUsageReporter(IAgent agent)
	{
		// Rechecked under the lock so that only one thread performs the lookup.
		if (!isHopeless && reporter == null)
		{
			try
			{
				reporter = agent.IAgent_getServiceAdministrator().getCpuUsageReporter();
			} catch (InformationNotAvailableException inae){
				// we don't have per-thread CPU times, so give up.
				clearCPUUsageReporter();
				agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Tracer_CPU_Timer_Support_Not_Available_Message"));
			} catch (ThreadDeath td) {
				// ThreadDeath is rethrown so the Throwable catch below does not swallow a thread
				// stop.
				throw td;
			} catch (Throwable t){
				//	Report the problem to the user with the exception's string value
				//	rather than a complete stack trace.
				clearCPUUsageReporter();
				String errMsg = agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_CPU_Timer_Support_Error_Message", t.toString());
				agent.IAgent_getModuleFeedback().error(errMsg);
				agent.IAgent_getModuleFeedback().verbose(t);	//	Log the details at verbose level.
			}
		}
	}
	
	private static synchronized void clearCPUUsageReporter()
	{
		// Once set, no lookup is tried again until debug_resetCPUUsageReporter runs.
		isHopeless = true;
		reporter = null;
	}
	
	//	Sets us back to the point where the next call to getCPUUsageReporter will attempt the lookup again
	static synchronized void debug_resetCPUUsageReporter()
	{
		isHopeless = false;
		reporter = null;		
	}
	
}
