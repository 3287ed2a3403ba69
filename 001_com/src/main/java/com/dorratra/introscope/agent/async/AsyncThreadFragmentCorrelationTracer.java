/*
 * Traces the start of work on a thread that picked up an asynchronous hand-off, tying that
 * fragment back to the frontend that started it. The constructor reads the probe parameters: the
 * context object index, keepContext and overrideThreadCorrelationId. It then builds an
 * InjectedFieldCorrelationHelper. ITracer_startTrace finds the context object and passes it to the
 * helper. Only when the helper reports the context as enabled does it copy the frontend's
 * auto-trace and business-transaction data onto the invocation and then run the inherited frontend
 * trace. ITracer_finishTrace calls the parent finish only when start left the
 * "asyn.thread.correlation.inserted" marker on the same InvocationData. preSample returns the
 * sampling decision already stored in the frontend's cached invocation record.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Array;
import java.util.Map;

public class AsyncThreadFragmentCorrelationTracer 
    extends AsyncThreadFragmentTracer
 {
    /**
     * System property whose value is matched as a prefix of "runtimeClass.method" for this probe;
     * a match turns on debug feedback for both start and finish.
     */
    private static final String debugMethodPropertyKey = "introscope.agent.async.debug.method"; 
    private String debugMethodName ;
    private final boolean debugFlag ;
    
    private final InjectedFieldCorrelationHelper correlationHelper ;
    private static final String kContextObjextIndexKey = "contextObject" ;
    private static final String kKeepContextKey = "keepContext" ;
    private static final String kOverrideThreadCorrelationIdKey = "overrideThreadCorrelationId";
    // note this has to be in sync with the one in AsyncThreadHandoverCorrelationTracer.java
    private static final int USE_THIS_AS_CONTEXT = -1 ;
    /**
     * Return-value index, shared with the handover tracer. Here findContextObject yields null for
     * it, so ITracer_startTrace does nothing and finish skips the parent call.
     */
    private static final int USE_RETVAL_AS_CONTEXT = 9999;
    /**
     * -1 selects the invoked object, 9999 the return value, and any other value the parameter at
     * that index.
     */
    private final int contextObjectIndex ;
    private final boolean keepContext ;
    /**
     * Set to true only when the parameter text is "true" in any letter case, as
     * Boolean.parseBoolean reads it. A missing, blank or other value gives false.
     */
    private boolean overrideThreadCorrelationId = false;
        
    protected final IModuleFeedbackChannel feedback ;
    protected static Module module = new Module("AsyncThreadFragmentCorrelationTracer");
    
    public static final String kFragmentsCategoryPrefix = "Fragments|";

    public AsyncThreadFragmentCorrelationTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
		this.keepContext =  calculateBooleanParameter(kKeepContextKey, false);
		// Defaults to -1, so a probe without a "contextObject" parameter correlates on the invoked
		// object itself.
		this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT); 
		feedback = agent.IAgent_getModuleFeedback() ;
		// The helper gets the sample traced object only when the context is the invoked object;
		// for parameter or return-value contexts it gets null.
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) {
			this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, sampleTracedObject) ;
		} else {
		    this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, null) ;			
		}
		String overrideThreadCorrelationIdKey = parameters.get(kOverrideThreadCorrelationIdKey);
	
		// Trimming first means a value of only spaces, such as "  ", counts as absent and gives
		// false.
		if(overrideThreadCorrelationIdKey == null || overrideThreadCorrelationIdKey.trim().isEmpty()) {
	        this.overrideThreadCorrelationId = false;
		} else {
			try {

				this.overrideThreadCorrelationId = Boolean.parseBoolean(overrideThreadCorrelationIdKey); 
				
			} catch (RuntimeException rEx) {
				this.overrideThreadCorrelationId = false;
			}
		}

		IndexedProperties props = agent.IAgent_getIndexedProperties() ;
		String debugMethod = props.getProperty(debugMethodPropertyKey, null) ;
		if (debugMethod != null) {
		    // Example: with the property set to "com.x.Foo", the names "com.x.Foo.run" and
		    // "com.x.FooBar.run" both match because the test is startsWith.
		    this.debugMethodName = probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName();
		    if (this.debugMethodName.startsWith(debugMethod)) {
		        this.debugFlag = true ;
		    } else {
		        this.debugFlag = false ;
		    }
		} else {
		    this.debugFlag = false ;
		}
	}
    
    /**
     * Returns the object that carries the correlation data, chosen by contextObjectIndex as
     * described on that field.
     */
    protected Object findContextObject(InvocationData data) {
    	if (this.contextObjectIndex == USE_THIS_AS_CONTEXT) {
    		return data.getInvocationObject() ;
    	} else if (this.contextObjectIndex == USE_RETVAL_AS_CONTEXT) {
    	    return null;
    	} else {
    		return data.getInvocationParameterAsObject(contextObjectIndex) ;
    	}
    }
    
    @Override
    protected String getFrontendNameForComponent(String rootName) {
    	return AsyncVirtualStack.addFragmentPrefix(rootName) ;
    }
    
    /**
     * If fragments are not reported by frontend, the inherited name is used. Otherwise the
     * frontend component name from the transaction cache is joined with this probe's parameterized
     * name and given the fragment prefix. When no frontend record is cached, formatFragmentName
     * receives a null frontend name.
     */
    protected String getComponentName(InvocationData data) {
        if (!AsyncVirtualStack.reportFragmentsByFrontend()) {
            return super.getComponentName(data) ;
        }
        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data) ;
        String name = super.formatParameterizedName(data) ;
        String frontendName = null ;
        if (frontendInfo != null) {
        	frontendName = frontendInfo.componentName ;
        }
        name = AsyncVirtualStack.formatFragmentName(frontendName, name) ;
        return getFrontendNameForComponent(name) ;
    }
    
    @Override
    protected Object getBlameKey(InvocationData data) {
	 	String compName = getComponentName(data);
		IBizTrx bizTrxKey = (IBizTrx) data.get("BusinessTrxData");
		if (bizTrxKey != null) {
			Object[] blameComp = (Object[]) Array.newInstance(Object.class, 2);
		 	blameComp[0] = compName;
		 	blameComp[1] = bizTrxKey;
		 	long bizTrxKeyId = bizTrxKey.getId();
			return ABlameComponent.getArrayInstance(blameComp, bizTrxKeyId);
		}
		return compName;
	}

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        
        if (this.debugFlag) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " start trace called for "
                    + this.debugMethodName);
        }
        
    	Object contextObject = findContextObject(data) ;
    	// A null context object means nothing is traced. No marker is set, so finish also skips
    	// the parent call.
    	if (contextObject != null) {
        	boolean enabled = correlationHelper.processContext(data, contextObject, keepContext,overrideThreadCorrelationId) ;
        	if (enabled) {
        		final AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data) ;
        		if (frontendInfo != null) {
	        		// Carries the frontend's auto-trace request, with its reason and component,
	        		// over to this thread's invocation.
	        		if (frontendInfo.markedForAutoTrace) {
	        			AutoTracingController.markForPriorityAutoTracing(data,frontendInfo.autoTraceReason,frontendInfo.autoTraceComponent);
	        			data.setMarkedForDiscoveryTrace(true);
	        		}
	        		// Puts the business transaction on both the data and the transaction cache
	        		// before the inherited start runs. getBlameKey reads the same
	        		// "BusinessTrxData" entry.
	        		if (frontendInfo.bizTrx != null) {
	        			TransactionCache cache = getTransactionCache(data);
	        			data.put("BusinessTrxData", frontendInfo.bizTrx) ;
	        		    cache.setBizTrx(frontendInfo.bizTrx);
	        		}
        		}
            	super.ITracer_startTrace(tracerIndex, data) ;
            	// This marker is what ITracer_finishTrace checks, keeping the parent start and
            	// finish calls paired.
            	data.put("asyn.thread.correlation.inserted", Boolean.valueOf(true));
                // Adds the frontend transaction id and application name to the trace parameters
                // when present. The callback captures frontendInfo as it was looked up at start.
                data.setParameterCallback(new IInvocationDataParameterCallback() {
                    public void IInvocationDataParameterCallback_addParameters(
                            InvocationData idata, Map parameters) {
                        if (frontendInfo != null) {
                            String frontendTxid = frontendInfo.transactionId;
                            String appName;
                            if (frontendTxid != null) parameters.put("FrontendTxnTraceId", frontendTxid);
                            appName = frontendInfo.applicationName;
                            if (appName != null) parameters.put("Application Name", appName);
                        }
                    }
                });
        	}        	
    	} 
    }
    
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (this.debugFlag) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " finish trace called for "
                    + this.debugMethodName);
        }     
        // Runs the parent finish only if start ran the parent start, that is, when a context was
        // found and enabled.
        if (data.get("asyn.thread.correlation.inserted") != null) {
            super.ITracer_finishTrace(tracerIndex, data);
        }
    }
    
    
    @Override
    public ISamplingResult preSample(IStackElement data) {
        if (data == null || !(data instanceof InvocationData)) return ISamplingResult.NO;
		InvocationData invocationData = (InvocationData) data;
		AsyncComponentInvocation invokation = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
		if (invokation == null)	return ISamplingResult.NO;
		if (invokation.sampled != null) {
			return invokation.sampled;
		}
        return ISamplingResult.NO ;
    }
    
    /**
     * Marks the collect status as a trivial asynchronous fragment; it does nothing when the status
     * is null.
     */
    protected void checkTrivialAsynchFragment(InvocationData data) {
        TransactionCollectStatus tcs = data.getTransactionCollectionStatus() ;
        if (tcs != null) {
        	tcs.isTrivialAsynchFragment = true ;
        }
    }
    
}
