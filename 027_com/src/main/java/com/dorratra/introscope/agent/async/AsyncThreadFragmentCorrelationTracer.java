/*
 * Traces the thread that picks up handed-over async work. On start it finds a context object,
 * either the invocation object or a configured parameter. It asks the correlation helper whether
 * that object carries correlation for this thread. Only then does it start the inherited fragment
 * trace, mark the invocation data and register a callback that adds the frontend transaction trace
 * id to the trace parameters. Finish delegates only when that marker is present, so finishes stay
 * paired with real starts. Debug logging is limited to probes whose full method name begins with a
 * configured prefix.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public class AsyncThreadFragmentCorrelationTracer extends AsyncThreadFragmentTracer {			
	/**
	 * The value of this agent property is a prefix; every probe whose "class.method" name starts
	 * with it logs a debug line on each start and finish.
	 */
	private static final String debugMethodPropertyKey = "introscope.agent.async.debug.method";																				
	private String debugMethodName;										
	/**
	 * Assigned on every branch of the constructor, which the compiler needs for a final field.
	 */
	private final boolean debugFlag; 									
	private final InjectedFieldCorrelationHelper correlationHelper;		
		
	private static final String kContextObjextIndexKey = "contextObject";		
	private static final String kKeepContextKey = "keepContext";							
	/*
	 * Well-known values of contextObject: use the invocation object itself, or
	 * the return value. Any other value is the index of the parameter to use.
	 */
	private static final int USE_THIS_AS_CONTEXT = -1;						
	private static final int USE_RETVAL_AS_CONTEXT = 9999; 					
	private final int contextObjectIndex; 									
	/**
	 * Read from the probe parameters with a default of false and handed to processContext on every
	 * start.
	 */
	private final boolean keepContext = calculateBooleanParameter(kKeepContextKey, false);
	protected final IModuleFeedbackChannel feedback;						
	protected static Module module = new Module("AsyncThreadFragmentCorrelationTracer");							
	public static final String kFragmentsCategoryPrefix = "Fragments|";
	
	public AsyncThreadFragmentCorrelationTracer(IAgent a_agent, AttributeListing a_invokerParameters, ProbeIdentification a_identification, Object a_bean) {
		super(a_agent, a_invokerParameters, a_identification, a_bean);		
		// With no "contextObject" parameter the index is -1, so the invocation object becomes the
		// context.
		this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT);								
		feedback = a_agent.IAgent_getModuleFeedback();
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) 																				
			correlationHelper = new InjectedFieldCorrelationHelper(a_agent, a_invokerParameters, a_identification, a_bean);					
		else 																										
			correlationHelper = new InjectedFieldCorrelationHelper(a_agent, a_invokerParameters, a_identification, null);						
		IndexedProperties props = a_agent.IAgent_getIndexedProperties();
		String debugProperty = props.getProperty(debugMethodPropertyKey, null);
		if (debugProperty != null) {
			// For class com.x.Foo and method bar this gives "com.x.Foo.bar"; a property of "com.x"
			// matches it, so one prefix can enable a whole package.
			debugMethodName = a_identification.getRuntimeFullClassName() + "."	+ a_identification.getProbeMethodName();
			if (debugMethodName.startsWith(debugProperty)) {	
				debugFlag = true;
			}
			else
				debugFlag = false;
		}
		else 
			debugFlag = false;
	}
	
	/*
	 * Locates the context object. With the default "contextObject" index the
	 * invocation object is used; the return-value index yields null; any other
	 * index selects that invocation parameter. The constructor passes the sample
	 * traced object to the helper only in the default case.
	 */
	private Object findContextObject(InvocationData a_data) {
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) {
			return a_data.getInvocationObject();
		}
		else {
			// Because start skips a null context, this index means this tracer never starts a
			// trace.
			if (contextObjectIndex == USE_RETVAL_AS_CONTEXT) {
				return null;
			}																									
			return  (a_data.getInvocationParameterAsObject(contextObjectIndex));
		}
	}
	
	/**
	 * Hook used by getComponentName to add the fragment prefix to the combined name; subclasses
	 * can change the prefix here.
	 */
	protected String getFrontendNameForComponent(String formattedName) {
		return AsyncVirtualStack.addFragmentPrefix(formattedName);
	}	
		
	protected String getComponentName(InvocationData a_data) {
		// When fragments are not reported by frontend, the name comes unchanged from the inherited
		// tracer.
		if (AsyncVirtualStack.reportFragmentsByFrontend() == false) {
			return super.getComponentName(a_data);
		}
		
		// The frontend name stored in the transaction cache is combined with this probe's own
		// formatted name.
		String frontendName = AsyncVirtualStack.getFrontendComponentNameFromTransactionCache(a_data); 														
		String backendName = super.formatParameterizedName(a_data);
		
		String fragmentName = AsyncVirtualStack.formatFragmentName(frontendName, backendName);
		return getFrontendNameForComponent(fragmentName);
	}

	public void ITracer_startTrace(int a_uid, InvocationData a_data) {
		if (debugFlag) {
			feedback.debug(module, "In thread "+ Thread.currentThread().getName() + " start trace called for " + debugMethodName);			
		}
		Object contextObject = findContextObject(a_data); 											
		// A null context starts nothing and sets no marker, so the matching finish does nothing
		// either.
		if (contextObject != null) {		
			// The helper decides whether this context belongs to a correlated handover;
			// keepContext is passed through to it.
			boolean shouldTrace = correlationHelper.processContext(a_data, contextObject, keepContext);		
			if (shouldTrace) {								
				super.ITracer_startTrace(a_uid, a_data);					
				// Marker that ITracer_finishTrace checks before finishing the inherited trace.
				a_data.put("asyn.thread.correlation.inserted", true);
				// The callback runs later, when parameters are collected, and reads the frontend
				// id from the cache at that time.
				a_data.setParameterCallback(new IInvocationDataParameterCallback() {					
					public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
						String frontendTxnTraceIdString = AsyncVirtualStack.getFrontendTransactionIdFromTransactionCache(data);
						// The parameter is added only when a frontend id is cached, so traces
						// without one carry no FrontendTxnTraceId entry.
						if (frontendTxnTraceIdString != null) {							
							parameters.put("FrontendTxnTraceId", frontendTxnTraceIdString);
						}						
					}
				});
			}
		}
	}

	public void ITracer_finishTrace(int a_uid, InvocationData a_data) {
		if (debugFlag) {
			feedback.debug(module, "In thread "+ Thread.currentThread().getName() + " finish trace called for " + debugMethodName);						
		}
		// Skips the inherited finish whenever start returned early, so no trace is finished
		// without having been started.
		if (a_data.get("asyn.thread.correlation.inserted") != null) {				
			super.ITracer_finishTrace(a_uid, a_data);			
		}
	}
}
