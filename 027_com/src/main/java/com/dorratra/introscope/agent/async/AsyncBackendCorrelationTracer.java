/*
 * Hands a chosen context object of a probed call to
 * InjectedFieldCorrelationHelper.updateContextForBackend, so that backend tracing can be
 * correlated with it. The "contextObject" parameter picks that object: -1 (the default) means the
 * invoked instance, 9999 means the return value, and any other number is a parameter index. The
 * instance and parameter cases are handled when the call starts. The return value, and the
 * instance of a constructor, exist only once the call has finished, so those cases are handled in
 * ITracer_finishTrace. No metrics are recorded here.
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

public class AsyncBackendCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    private static final String kContextObjextIndexKey = "contextObject";
    /**
     * Default mode, used when the "contextObject" parameter is not configured.
     */
    private static final int USE_THIS_AS_CONTEXT = -1;
    /**
     * Sentinel mode: the return value does not exist at start, so findContextObject returns null
     * and ITracer_finishTrace reads the value instead.
     */
    private static final int USE_RETVAL_AS_CONTEXT = 9999;
    private final InjectedFieldCorrelationHelper correlationHelper;

    protected final IModuleFeedbackChannel feedback;
    
    protected static Module module = new Module("AsyncBackendCorrelationTracer");
    private final int contextObjectIndex;
    private final boolean isConstructor;
    
    public AsyncBackendCorrelationTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, null);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT);
        // "<init>" is the JVM method name of constructors, so this flag decides whether the
        // instance mode is deferred to finish.
        this.isConstructor = probe.getProbeMethodName().equals("<init>");
    }
    
    private Object findContextObject(InvocationData data)
    {
    	if(contextObjectIndex == USE_THIS_AS_CONTEXT)
    	{
    	    // target of construction cannot be used as context
    	    if(isConstructor)
    	        return null;
    		return data.getInvocationObject();
    	}
    	else if(contextObjectIndex == USE_RETVAL_AS_CONTEXT)
    	    return null;
    	
    	// Any other configured number is used as a parameter index; for example, 0 selects the
    	// first argument.
    	return data.getInvocationParameterAsObject(contextObjectIndex);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
    	Object contextObject = findContextObject(data);
    	
        if(feedback.isDebugEnabled(module))
        {
        	// When there is no context object yet, as in return-value or constructor mode, the
        	// debug line falls back to the probe's runtime class name.
        	String className = contextObject != null ? contextObject.getClass().getName() :
        		data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName();
            feedback.debug(module, 
                    "In thread " + Thread.currentThread().getName() +
                    " start trace called for method " + 
                    className +
                    "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() ");
        }
        // A null here is either a deferred mode or a null argument, and both leave the helper
        // untouched at start.
        if(contextObject == null)
        	return;
        
        correlationHelper.updateContextForBackend(data, contextObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
    {
        Object contextObject = null;
        
    	// Only the two deferred modes act at finish; parameter mode and non-constructor instance
    	// mode were already handled at start and are not repeated.
    	if(contextObjectIndex == USE_RETVAL_AS_CONTEXT)
    	    contextObject = data.getInvocationReturnValueAsObject();
    	else if(isConstructor && (contextObjectIndex == USE_THIS_AS_CONTEXT))
    	    contextObject = data.getInvocationObject();
        
        if (contextObject != null)
        {
            correlationHelper.updateContextForBackend(data, contextObject);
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
