/*
 * Traces the point where work is handed to another thread by inserting correlation context into a
 * chosen object, so the fragment tracer on the receiving thread can link back. When blame tracing
 * is on, a handover with no parent on the virtual stack is skipped. The "asyn.thread.correlation"
 * entry in the transaction cache acts as an ownership slot: the outermost handover stores itself,
 * and nested ones only log. Context is inserted at start when the object is available; otherwise
 * insertion is tried again at finish. Only the instance that owns the slot resets it to
 * InjectedFieldCorrelationHelper.nullObject at finish and runs the parent finish.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

public class AsyncThreadHandoverCorrelationTracer 
    extends BackendTracer
 {
    /**
     * Same property and prefix match as the fragment tracer; the message texts are what tell the
     * two apart.
     */
    private static final String debugMethodPropertyKey = "introscope.agent.async.debug.method"; 
    private String debugMethodName ;
    private final boolean debugFlag ;
     
    private static final String kContextObjextIndexKey = "contextObject" ;
    // note: the next two have to be in sync with the declaration in AsyncThreadFragmentCorrelationTracer
    private static final int USE_THIS_AS_CONTEXT = -1 ;
    /**
     * The return value exists only once the call has returned, which is what the second insertion
     * attempt in ITracer_finishTrace covers.
     */
    private static final int USE_RETVAL_AS_CONTEXT = 9999;
    
    /**
     * Whether the inherited backend blame trace runs. It defaults to true and also makes start
     * require a parent on the virtual stack.
     */
    private final boolean useBlame ;
    private final InjectedFieldCorrelationHelper correlationHelper ;
    private final int contextObjectIndex ;
    
    protected final IModuleFeedbackChannel feedback ;
    protected static Module module = new Module("AsyncThreadHandoverCorrelationTracer");
    
    public static final String kHandoverCategoryPrefix = "Handovers|" ;

    public AsyncThreadHandoverCorrelationTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
    {
    	super(agent, parameters, probe, sampleTracedObject);
    	this.useBlame = calculateUseBlame(true) ;// by default handovers should be reported
    	// The literal -1 matches USE_THIS_AS_CONTEXT, so a missing parameter selects the invoked
    	// object.
    	this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, -1); 
    	
		if (this.contextObjectIndex == USE_THIS_AS_CONTEXT) {
			this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, sampleTracedObject) ;
		} else {
		    this.correlationHelper = new InjectedFieldCorrelationHelper(agent, parameters, probe, null) ;			
		}
    	feedback = agent.IAgent_getModuleFeedback() ;
		IndexedProperties props = agent.IAgent_getIndexedProperties() ;
		String debugMethod = props.getProperty(debugMethodPropertyKey, null) ;
		if (debugMethod != null) {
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
    
    @Override
    protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
        return false ;
    }
    
    private Object findContextObject(InvocationData data) {
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) {
			return data.getInvocationObject();
		} else if (contextObjectIndex == USE_RETVAL_AS_CONTEXT) {
			return data.getInvocationReturnValueAsObject();
		} else {
			return data.getInvocationParameterAsObject(contextObjectIndex);
		}
    }
    

    
    /**
     * Adds "Backends|" when fragments are reported as frontends, and "Handovers|" otherwise. For
     * example, "Foo" becomes "Handovers|Foo", while "Handovers|Foo" stays unchanged. Because the
     * test is contains, a name holding the prefix anywhere is left as it is.
     */
    protected String getComponentName(InvocationData data) {
        String name = formatParameterizedName(data) ;
        String prefix = AsyncVirtualStack.reportFragmentsAsFrontend() ? "Backends|" : AsyncThreadHandoverCorrelationTracer.kHandoverCategoryPrefix ; 
        if (!name.contains(prefix)) {
            name = prefix + name ;
        }
  
        return name ;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        if (this.debugFlag) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " start trace called for "
                    + this.debugMethodName);
        }
    	Object contextObject = findContextObject(data) ;
        ITransactionCacheProvider virtualCursor = data.getVirtualCursor() ; 
        // Returning here leaves no marker on the data, so finish also does nothing for this
        // invocation.
        if (useBlame && virtualCursor.getTopOfStack() == null) {
            // trace them only if there is a parent.
            if (this.debugFlag) {
                feedback.debug(module, "In thread " + Thread.currentThread().getName() + " handover called in empty stack");

            }            
            return ;
        }   
        ITransactionCache currentCache = virtualCursor.getCurrentCache();
        Object correlationTracerInstance = currentCache.getFromCache("asyn.thread.correlation");
        // The nullObject value that a finished handover leaves behind counts as a free slot, the
        // same as no entry.
        if (correlationTracerInstance != null && correlationTracerInstance != InjectedFieldCorrelationHelper.nullObject) {
            // don't attempt to do nested thread-handoff tracing.
            if (this.debugFlag) {
                feedback.debug(module, "In thread " + Thread.currentThread().getName() + " handover called inside another handover");

            }
        } else {
        	// Claims the slot before inserting context and starting the blame trace. The data
        	// marker tells finish to come back and release it.
        	currentCache.putInCache("asyn.thread.correlation",this) ;
            data.put("asyn.thread.correlation", true);
        	if (contextObject != null) {
			    correlationHelper.insertContext(data, contextObject) ;
	            // Records that start already inserted the context, so finish does not insert it a
	            // second time.
	            data.put("asyn.thread.correlation.inserted", true);

        	} 
        	if (useBlame) {
        	    // blame tracing starts after the transaction cache has been updated
        	    super.ITracer_startTrace(tracerIndex, data) ;
        	}
        }
    }
    
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (this.debugFlag) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " finish trace called for "
                    + this.debugMethodName);
        }     
        if (data.get("asyn.thread.correlation") != null) {
            ITransactionCacheProvider virtualCursor = data.getVirtualCursor() ;
        	ITransactionCache currentCache = virtualCursor.getCurrentCache() ;       	
        	Object correlationTracerInstance = currentCache.getFromCache("asyn.thread.correlation");
        	// Only the instance stored at start releases the slot, resetting it to nullObject
        	// rather than removing it.
        	if (correlationTracerInstance == this) {
        		currentCache.putInCache("asyn.thread.correlation", InjectedFieldCorrelationHelper.nullObject) ;
            	Object contextObject = findContextObject(data) ;
            	// Second chance to insert, used when start had no context object, for example a
            	// return value that exists only now.
            	if (contextObject != null && (data.get("asyn.thread.correlation.inserted") == null)) { 
        		    correlationHelper.insertContext(data, contextObject) ;
            	} else {
                    if (this.debugFlag) {
                        feedback.debug(module, "In thread " + Thread.currentThread().getName() + " handover failed to find context object.");
                    }     
            	}
        	    // Mirrors start, where the parent trace ran only when useBlame was set.
        	    if (useBlame) {
        	    	super.ITracer_finishTrace(tracerIndex, data);
        	    }
        	} else {
                if (this.debugFlag) {
                    feedback.debug(module, "In thread " + Thread.currentThread().getName() + " handover inside handover finished.");
                }     
            }
        } 
    }

    /**
     * Handovers are never sampled on their own.
     */
    public ISamplingResult preSample(IStackElement data) {
        return ISamplingResult.NO ;
    }
    
    /**
     * Handovers are not flagged as trivial fragments.
     */
    protected void checkTrivialAsynchFragment(InvocationData data) {
        // nothing done for handovers
    }
}
