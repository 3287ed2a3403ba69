/*
 * Traces the point where work is handed to another thread and writes correlation into a context
 * object. On start it claims an "asyn.thread.correlation" slot in the current transaction cache,
 * with itself as owner. Any handover start that finds the slot held by someone else returns
 * without doing anything, so nested handovers on one cache correlate only once. The context object
 * is the invocation object, a parameter or the return value, and the helper inserts the
 * correlation into it. On finish only the owner releases the slot, inserts the context if start
 * did not, and, when blame is on, finishes the inherited backend trace.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

public class AsyncThreadHandoverCorrelationTracer extends BackendTracer {									
	private static final String debugMethodPropertyKey = "introscope.agent.async.debug.method";	
	private String debugMethodName;										
	private final boolean debugFlag; 									
	private static final String kContextObjextIndexKey = "contextObject";
	private static final int USE_THIS_AS_CONTEXT = -1;										
	private static final int USE_RETVAL_AS_CONTEXT = 9999; 					
	private final int contextObjectIndex; 									
	private final InjectedFieldCorrelationHelper correlationHelper;			
	/**
	 * Defaults to true; when false, start does not require a top of stack and no backend trace is
	 * started or finished, so only correlation is done.
	 */
	private final boolean useBlame = calculateUseBlame(true); 				
	protected final IModuleFeedbackChannel feedback;						
	protected static Module module = new Module("AsyncThreadHandoverCorrelationTracer");
	public static final String kHandoverCategoryPrefix = "Handovers|";
	
	public AsyncThreadHandoverCorrelationTracer(IAgent a_agent, AttributeListing a_invokerParameters, ProbeIdentification a_identification, Object a_bean) {
		super(a_agent, a_invokerParameters, a_identification, a_bean);
		this.contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT);			
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) 															
			correlationHelper = new InjectedFieldCorrelationHelper(a_agent, a_invokerParameters, a_identification, a_bean);		
		else 																									
			correlationHelper = new InjectedFieldCorrelationHelper(a_agent, a_invokerParameters, a_identification, null);		
		feedback = a_agent.IAgent_getModuleFeedback();
		IndexedProperties props = a_agent.IAgent_getIndexedProperties();
		String debugProperty = props.getProperty(debugMethodPropertyKey, null);
		if (debugProperty != null) {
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
	
	private Object findContextObject(InvocationData a_data) {
		if (contextObjectIndex == USE_THIS_AS_CONTEXT) {
			return (a_data.getInvocationObject());
		}
		else {
			if (contextObjectIndex == USE_RETVAL_AS_CONTEXT) {
				// Unlike the fragment tracer, this index yields the invocation's return value.
				return (a_data.getInvocationReturnValueAsObject());
			}
			return  (a_data.getInvocationParameterAsObject(contextObjectIndex));
		}
	}
	
	protected String getComponentName(InvocationData a_data) {
		String formattedName = formatParameterizedName(a_data);
		// For formatted name "Foo|bar" the result is "Handovers|Foo|bar", or "Backends|Foo|bar"
		// when fragments are reported as frontend; a name containing the root anywhere is left
		// unchanged.
		String rootName = (AsyncVirtualStack.reportFragmentsAsFrontend()) ? "Backends|" : kHandoverCategoryPrefix;
		if (!formattedName.contains(rootName))
			formattedName = rootName + formattedName;
		return formattedName;
	}

	public void ITracer_startTrace(int a_uid, InvocationData a_data) {
		if (debugFlag) {
			feedback.debug(module, "In thread "+ Thread.currentThread().getName() + " start trace called for " + debugMethodName);			
		}
		
		Object contextObject = findContextObject(a_data);
		ITransactionCacheProvider data = a_data.getVirtualCursor();
		if (useBlame) {																	
			// Without a top of stack it returns before any flag is set, so finish skips this
			// invocation as well.
			if (data.getTopOfStack() == null) {
				return;
			}
		}
		
		Object current = data.getCurrentCache().getFromCache("asyn.thread.correlation");					
		// The slot counts as free when it is empty or holds nullObject; any other value means
		// another handover owns it.
		if ((current != null) && (current != InjectedFieldCorrelationHelper.nullObject)) {
			return;
		}
		else {
			// The cache slot records the owner for nested calls, and the flag in a_data tells
			// finish that this invocation claimed it.
			data.getCurrentCache().putInCache("asyn.thread.correlation", this);
			a_data.put("asyn.thread.correlation", true);
			if (contextObject != null) {
				correlationHelper.insertContext(a_data, contextObject);		
				// Tells finish that insertion already happened, so the context is inserted at most
				// once per invocation.
				a_data.put("asyn.thread.correlation.inserted", true);
			}
			if (useBlame) 
				super.ITracer_startTrace(a_uid, a_data);
		}
	}

	public void ITracer_finishTrace(int a_uid, InvocationData a_data) {
		if (debugFlag) {
			feedback.debug(module, "In thread "+ Thread.currentThread().getName() + " finish trace called for " + debugMethodName);						
		}
		if (a_data.get("asyn.thread.correlation") != null) {
			ITransactionCacheProvider data = a_data.getVirtualCursor();
			Object current = data.getCurrentCache().getFromCache("asyn.thread.correlation");
			// Only the owning tracer releases the slot; nested invocations never set the a_data
			// flag and stop at the check above.
			if (current == this) {
				// Storing nullObject instead of removing the entry leaves the slot marked free for
				// the check in start.
				data.getCurrentCache().putInCache("asyn.thread.correlation", InjectedFieldCorrelationHelper.nullObject);
				// The context object is looked up again here so that, when start found none, the
				// correlation can still be inserted at finish.
				Object contextObject = findContextObject(a_data); 										
				if (contextObject != null) {													
					if (a_data.get("asyn.thread.correlation.inserted") == null) 				
						correlationHelper.insertContext(a_data, contextObject);
				}
				if (useBlame)
					super.ITracer_finishTrace(a_uid, a_data);
			} 
		}
	}
}
