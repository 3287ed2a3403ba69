/*
 * Hands a chosen context object of a probed call to
 * InjectedFieldCorrelationHelper.updateContextForFrontend, so that frontend tracing can be
 * correlated with it. The "contextObject" parameter picks that object: -1 (the default) means the
 * invoked instance, 9999 means the return value, and any other number is a parameter index. The
 * instance and parameter cases are handled at start, and the return value at finish. Unlike
 * AsyncBackendCorrelationTracer, this class has no constructor case, so in instance mode the
 * invoked instance is passed at start even for a constructor probe.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncFrontendCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    private static final String kContextObjextIndexKey = "contextObject";
    private static final int USE_THIS_AS_CONTEXT = -1;
    /**
     * Sentinel mode: findContextObject yields null for it, and ITracer_finishTrace reads the
     * return value instead.
     */
    private static final int USE_RETVAL_AS_CONTEXT = 9999;
    private final InjectedFieldCorrelationHelper correlationHelper;

    protected final IModuleFeedbackChannel feedback;
    
    protected static Module module = new Module("AsyncFrontendCorrelationTracer");
    private final int contextObjectIndex;
    
    public AsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, null);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT);
    }
    
    private Object findContextObject(InvocationData data)
    {
    	if(contextObjectIndex == USE_THIS_AS_CONTEXT)
    		return data.getInvocationObject();
    	else if(contextObjectIndex == USE_RETVAL_AS_CONTEXT)
    	    return null;
    	// Any other configured number is used as a parameter index; for example, 1 selects the
    	// second argument.
    	return data.getInvocationParameterAsObject(contextObjectIndex);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
    	Object contextObject = findContextObject(data);
    	
        if(feedback.isDebugEnabled(module))
        {
        	// When there is no context object, as in return-value mode or with a null argument,
        	// the debug line names the probe's runtime class instead.
        	String className = contextObject != null ? contextObject.getClass().getName() :
        		data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName();
            feedback.debug(module, 
                    "In thread " + Thread.currentThread().getName() +
                    " start trace called for method " + 
                    className +
                    "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() ");
        }
        // A null context object leaves the helper untouched; return-value mode is completed in
        // ITracer_finishTrace.
        if(contextObject == null)
        	return;
        
        correlationHelper.updateContextForFrontend(data, contextObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
    {
    	// Only return-value mode acts at finish; the other modes were handled at start and are not
    	// repeated.
    	if(contextObjectIndex == USE_RETVAL_AS_CONTEXT)
    	{
    		Object contextObject = data.getInvocationReturnValueAsObject();
    		if(contextObject == null)
    			return;
            
    		correlationHelper.updateContextForFrontend(data, contextObject);
    	}
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() 
    {
        return false;
    }

    /**
     * The stack-element hooks are empty, so this tracer acts only through ITracer_startTrace and
     * ITracer_finishTrace.
     */
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {}
    public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {}
    public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {}

}
