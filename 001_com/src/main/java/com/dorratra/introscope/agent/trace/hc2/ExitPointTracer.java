/*
 * Blame point tracer for exit points that builds AutomaticBackendTransactionElement instances and
 * tags the traced invocation as automatic. Its static isShutOff test reads the transaction cache
 * from VirtualStack, and ExitPointBackendTracer and ExitPointErrorTracer call that same test. On
 * start it runs the base start logic and then registers itself as the invocation's parameter
 * callback. Through that callback, IInvocationDataParameterCallback_addParameters puts the "Is
 * Automatic" entry into the outgoing parameter map.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * ExitPointTracer
 * <p>
 * Blame point tracer that builds automatic backend transaction elements and adds the 
 * "Is Automatic" parameter to the traced invocation. This tracer shuts itself off if no 
 * transaction has been started or the current transaction already has a backend.
 *
 */
public class ExitPointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
	public static final String IS_AUTOMATIC_PARAM_KEY = "Is Automatic";
	/**
	 * String.valueOf(Boolean.TRUE) gives the string "true".
	 */
	public static final String IS_AUTOMATIC_PARAM_VALUE = String.valueOf(Boolean.TRUE);

    public ExitPointTracer(IAgent argAgent, AttributeListing argDefinition, ProbeIdentification argProbe, Object argObject) {
        super(argAgent, argDefinition, argProbe, argObject);
    } //ExitPointTracer

    public boolean ITracerFactory_isShutoff() {
    	return ExitPointTracer.isShutOff();
    }

    /**
     * Off when no start transaction element exists or a backend is already set. Example: start
     * element present and backend null gives false, so tracing runs; once a backend is recorded it
     * gives true.
     */
    public static boolean isShutOff() {
		TransactionCache transactionCache = VirtualStack.getTransactionCache();
		return transactionCache.getStartTransactionElement() == null || transactionCache.getBackend() != null;
    }
    
    public void doOnStartTrace(int argIndex, IStackElement argInvocationData, ITransactionElement argTransactionElement) {
    	// The base start logic runs before this tracer registers itself as the callback.
    	super.doOnStartTrace(argIndex, argInvocationData, argTransactionElement);
    	// Registers this tracer so that its addParameters method can contribute the automatic flag
    	// for this invocation.
    	argInvocationData.setParameterCallback(this);
    }
    
	protected WilyTransactionElement constructTransactionElement(
			Object key, 
			String componentName, 
			int blameStatus, 
			boolean isStartTrace, 
			ITransactionElement parent, 
			IBlameTransactionElement previous, 
			IBlameTransactionElement start, 
			Map agentMetrics, 
			IRepository fTimerDataStructure, 
			IRepository fPerIntervalDataStructure, 
			IRepository fConcurrentInvocationDataStructure, 
			IRepository fErrorsDataStructure, 
			IRepository fStallsDataStructure, 
			ProbeInformation probeInformation, 
			boolean isSubscribedForDownstreamErrors,
			boolean isSubscribedForDownstreamStalls,
			long filterEnablerBit
			) {
    	// Every argument is passed through unchanged; only the element type is specific to this
    	// tracer.
    	return new AutomaticBackendTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, probeInformation, isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls, filterEnablerBit);
	} //constructTransactionElement

	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data,
			Map paramsOut) {
		// Put replaces any value already stored under this key with "true".
		paramsOut.put(IS_AUTOMATIC_PARAM_KEY,IS_AUTOMATIC_PARAM_VALUE);
		
	} //IInvocationDataParameterCallback_addParameters

	@Override
	protected long getFilterEnablerBit() {
		return 0;
	}
	
}
