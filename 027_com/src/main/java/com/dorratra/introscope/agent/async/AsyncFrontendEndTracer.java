/*
 * Closes an asynchronous frontend fragment. When the probed method finishes, it looks up the
 * frontend invocation kept in the transaction cache and pops it from the shared AsyncVirtualStack,
 * passing itself along. Nothing happens at start, and unlike AsyncBackendEndTracer it leaves the
 * cache entry in place after popping.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncFrontendEndTracer extends AsyncFrontendTracer 
{

    protected final IModuleFeedbackChannel feedback;
    protected static Module module = new Module("AsyncFrontendEndTracer");
    protected final AsyncVirtualStack asyncStack;
    private final IAgent agent;
    
    public AsyncFrontendEndTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
        this.agent = agent;
    }

    /**
     * This empty override means AsyncFrontendTracer's start behaviour is not run for this probe.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
    {
        // find the async component fragment that this begin frontend end matches
        // and continue processing
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = asyncStack.getAsyncFrontendInfoFromTransactionCache(data);
        // With no cached frontend entry there is nothing to pop, so the call is only logged at
        // debug level.
        if(frontendInfo == null)
        {
            if(feedback.isDebugEnabled(module))
            {
                feedback.debug(module, "Failed to find correlated frontend info. " +
                        data.getProbeInformation().getProbeIdentification().getProbeClassName() +
                        "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
            }
            return;
        }
        
        // The frontend entry stays in the transaction cache after the pop, because nothing here
        // clears it.
        asyncStack.pop(frontendInfo, data, this);
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
