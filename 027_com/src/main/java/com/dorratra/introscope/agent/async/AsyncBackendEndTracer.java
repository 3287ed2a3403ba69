/*
 * Closes an asynchronous backend call that AsyncBackendStartTracer opened. When the probed method
 * finishes, it looks up the AsyncComponentInvocation stored in the transaction cache. It pops that
 * entry from the shared AsyncVirtualStack, passing itself as the metric updater, and then clears
 * the cache entry. updateAsyncComponentMetricsAtEnd reads the five metric holders built by
 * AsyncBackendStartTracer.constructAsyncComponentMetrics, using that class's slot constants.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncBackendEndTracer extends FrontendTracer implements IAsyncMetricUpdater
{
    protected final IModuleFeedbackChannel feedback;
    protected static Module module = new Module("AsyncBackendEndTracer");
    protected final AsyncVirtualStack asyncStack;
    private final IAgent agent;
    
    public AsyncBackendEndTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
        this.agent = agent;
    }

    /**
     * This empty override means FrontendTracer's start behaviour is not run; all the work happens
     * at finish.
     */
    public void ITracer_startTrace(int tracerIndex,
            InvocationData data)
    {
    }

    public void ITracer_finishTrace(int tracerIndex,
            InvocationData data)
    {
        // find the async component fragment that this begin backends end matches
        // and continue processing
        AsyncTransactionContext.AsyncComponentInvocation info = asyncStack.getAsyncBackendInfoFromTransactionCache(data);
        // With no cached backend entry there is nothing to close, so the call is only logged at
        // debug level.
        if(info == null)
        {
            if(feedback.isDebugEnabled(module))
            {
                feedback.debug(module, "Failed to find correlated backend info. " +
                        data.getProbeInformation().getProbeIdentification().getProbeClassName() +
                        "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
            }
            return;
        }
        
        // The entry is popped first and cleared after; once it is cleared, a later
        // AsyncBackendStartTracer call in the same context finds null and opens a fresh
        // invocation.
        asyncStack.pop(info, data, this);
        asyncStack.clearAsyncBackendInfoToTransactionCache(data);
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    public void updateAsyncComponentMetricsAtEnd(AsyncVirtualStack.AsyncMetricHolder[] metrics, long startTime, long endTime, boolean didStall)
    {
        ICounterRepository cin = (ICounterRepository)metrics[AsyncBackendStartTracer.kConcurrentMetricIndex].sds;
        // For example, a start of 1000 and an end of 1250 feed 250 to the timer repository.
        long elapsed = endTime - startTime;
        
        // update concurrent invocation metric decrease count
        if(cin != null)
            cin.decrease(endTime);

        // update timer metric
        IRepository rep = metrics[AsyncBackendStartTracer.kTimerMetricIndex].sds;
        if(rep != null)
            rep.update(updater, elapsed, endTime, 0);
        
        // update per interval
        rep = metrics[AsyncBackendStartTracer.kPerIntervalMetricIndex].sds;
        if(rep != null)
            rep.update(increaser, 0L, endTime, 0);
        
        // The stall counter is decreased only when the call stalled, matching the increase made in
        // updateAsyncComponentMetricsAtStall.
        if(didStall)
        {
            // stall metric
            cin = (ICounterRepository)metrics[AsyncBackendStartTracer.kStallMetricIndex].sds;
            if(cin != null)
                cin.decrease(endTime);
        }
    }
}
