/*
 * Closes async backend calls when a probed method finishes. It looks up the backend invocation
 * info cached for the transaction, pops it from the AsyncVirtualStack, passing itself as the
 * IAsyncMetricUpdater, and then clears the cache entry. Start trace does nothing.
 * updateAsyncComponentMetricsAtEnd applies the same end-of-call updates to each metric holder
 * array that is present.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncBackendEndTracer extends BlamePointTracer  implements IAsyncMetricUpdater
{
	protected final IModuleFeedbackChannel feedback;
	
	protected static Module module = new Module( "AsyncBackendEndTracer");
	protected final AsyncVirtualStack asyncStack;
	public AsyncBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		feedback=agent.IAgent_getModuleFeedback();
		asyncStack = AsyncVirtualStack.getInstance(agent);
	}

	public void ITracer_startTrace(int stackIndex, InvocationData data)
	{
		//Do nothing.
		return;
	}
	
	public void ITracer_finishTrace(int stackIndex, InvocationData data)
	{
		// A null result means nothing was cached for this transaction. Only a debug message is
		// written, and the stack is left untouched.
		AsyncTransactionContext.AsyncComponentInvocation info=asyncStack.getAsyncBackendInfoFromTransactionCache(data);
		if (info==null)
		{
			if (feedback.isDebugEnabled(module))
			{
				feedback.debug(module, "Failed to find correlated backend info. " + data.getProbeInformation().getProbeIdentification().getProbeClassName()+"." +
						data.getProbeInformation().getProbeIdentification().getProbeMethodName());
			}
		}
		else
		{
			asyncStack.pop(info, data, this);
			// The cache entry is cleared only after the pop, and only when one was found.
			asyncStack.clearAsyncBackendInfoToTransactionCache(data);
		}
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Either array may be null. Each non-null array receives identical start, end and stall
	 * values.
	 */
	public void updateAsyncComponentMetricsAtEnd(AsyncVirtualStack.AsyncComponentMetrics metrics, long startTime, long endTime, boolean didStall)
	{
		if (metrics.blameMetrics!=null)
		{
			updateAsyncComponentMetricsAtEnd(metrics.blameMetrics,startTime, endTime, didStall);	
		}
		if (metrics.btMetrics!=null)
		{
			updateAsyncComponentMetricsAtEnd(metrics.btMetrics,startTime, endTime, didStall);	
		}
	}
	
	/**
	 * Reads the holders by position: [0] is a counter decreased at end, [1] is updated with the
	 * elapsed time, [2] is updated with zero through the increaser, and [3] is a counter decreased
	 * only on a stall. Slots 0 to 2 are always read, so the array needs at least three entries, or
	 * four when didStall is true. Each slot may hold a null repository, which is skipped.
	 */
	private void updateAsyncComponentMetricsAtEnd(AsyncVirtualStack.AsyncMetricHolder[] metrics, long startTime, long endTime, boolean didStall)
	{
		//Note: this might let us drop down to zero 'outstanding calls', which is sort of unfortunate:  pausing/resuming after the final
		//  metric is decremented will slightly do the wrong thing.
		ICounterRepository cin = (ICounterRepository) metrics[0].sds;
		// For example, start 1000 and end 1250 give elapsed 250, which goes to the repository in
		// slot 1.
		long elapsed=endTime-startTime;
		
		if (cin!=null)
		{			
			cin.decrease(endTime);	
		}
		IRepository rep=metrics[1].sds;
		if (rep!=null)
		{
			rep.update(updater, elapsed, endTime, 0);
		}
		
		rep=metrics[2].sds;
		if (rep!=null)
		{
			rep.update(increaser, 0, endTime, 0);
		}
		
		if (didStall)
		{	
			cin = (ICounterRepository) metrics[3].sds;
			if (cin!=null)
			{			
				cin.decrease(endTime);	
			}
		}
	}
}
