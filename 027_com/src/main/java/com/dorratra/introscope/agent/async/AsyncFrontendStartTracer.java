package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Opens a frontend fragment when the transaction has none yet. It caches the fragment info,
 * transaction id and component name so that later tracers in the transaction can find them.
 */
public class AsyncFrontendStartTracer extends AsyncFrontendTracer
{
    protected final IModuleFeedbackChannel feedback;
    protected static Module module = new Module("AsyncFrontendStartTracer");
    protected final AsyncVirtualStack asyncStack;
    protected final IAgent agent;
    
    public AsyncFrontendStartTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
        this.agent = agent;
    }
    
    protected String getFrontendNameForComponent(String rootName)
    {
        return AsyncVirtualStack.addFragmentPrefix(rootName);
    }
    
    /**
     * This calls the parent version, which skips the fragment prefix that this class's override of
     * getFrontendNameForComponent adds.
     */
    protected String getFrontendNameForAsyncComponent(InvocationData data, String rootName)
    {
        return super.getFrontendNameForComponent(rootName);
    }

    /**
     * When fragments are reported by frontend, the name joins the cached frontend name with this
     * executor's name. It then gets the fragment prefix.
     */
    protected String getComponentName(InvocationData data)
    {
        // if fragments are not reported by frontend, use the default name
        if(!AsyncVirtualStack.reportFragmentsByFrontend())
            return super.getComponentName(data);
        
        // if we're to report fragments by frontend, pick up the frontend name
        String frontendName = AsyncVirtualStack.getFrontendComponentNameFromTransactionCache(data);
        
        // get transaction executor aka fragment name
        String name = super.formatParameterizedName(data);
        
        // concatenate formatting this as a fragment
        name = AsyncVirtualStack.formatFragmentName(frontendName, name);
        return getFrontendNameForComponent(name);
    }
    
    /**
     * return true - start new fragment regardless 
     * 
     * When this returns false, the fragment is popped at the end of this trace.
     * 
     * @param data
     * @return true if async processing is started
     */
    protected boolean isAsyncStarted(InvocationData data)
    {
        // derived classes may opt-out
        return true;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
        // check if we're async now
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = asyncStack.getAsyncFrontendInfoFromTransactionCache(data);
        // Only the first start in a transaction pushes. Later starts reuse the cached fragment.
        if(frontendInfo == null)
        {
            // start new async component fragment
            String name = super.formatParameterizedName(data);
            // The pushed name does not get the fragment prefix.
            String component = getFrontendNameForAsyncComponent(data, name);
            
            frontendInfo = asyncStack.pushFrontend(component, data, this);
            // remember fragment context
            asyncStack.putAsyncFrontendInfoToTransactionCache(data, frontendInfo);
            // remember frontend transaction token
            AsyncVirtualStack.putFrontendTransactionIdToTransactionCache(data, frontendInfo.transactionId);
            // remember frontend root name
            AsyncVirtualStack.putFrontendComponentNameToTransactionCache(data, component);
        }

        super.ITracer_startTrace(tracerIndex, data);
    }
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        // The default isAsyncStarted is true, so this branch runs only for subclasses that return
        // false. The fragment is then popped here at the end of this trace.
        if(!isAsyncStarted(data))
        // pop fragments in case we're attached to existing frontend
        {
            
            // find the async component fragment that this begin frontend end matches
            // and continue processing
            AsyncTransactionContext.AsyncComponentInvocation frontendInfo = asyncStack.getAsyncFrontendInfoFromTransactionCache(data);
            
            if(frontendInfo == null)
            {
                if(feedback.isDebugEnabled(module))
                {
                    feedback.debug(module, "Failed to find correlated frontend info. " +
                            data.getProbeInformation().getProbeIdentification().getProbeClassName() +
                            "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
                }
            }
            else
            {
                asyncStack.pop(frontendInfo, data, this);
            }
        }
        super.ITracer_finishTrace(tracerIndex, data);
    }
}
