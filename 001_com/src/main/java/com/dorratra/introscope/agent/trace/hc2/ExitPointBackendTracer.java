/*
 * Backend tracer that shares ExitPointTracer's static shutoff test, so it runs only while a
 * transaction has started and no backend is recorded yet. Its transaction elements are
 * SkipDeepTraceTransactionElement instances built from the unchanged arguments, and it reports
 * filter enabler bit 0.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Backend tracer that shuts off together with the ExitPointTracer and builds
 * transaction elements that skip deep tracing.
 * 
 */
public class ExitPointBackendTracer extends BackendTracer {

	/**
	 * Computed once in the constructor and returned on every query.
	 */
	private final ReentrancyLevel reentrancyLevel;
	
    public ExitPointBackendTracer(IAgent argAgent, AttributeListing argDefinition, ProbeIdentification argProbe, Object argObject) {
        super(argAgent, argDefinition, argProbe, argObject);
        // The base tracer's calculateReentrancyLevel is called with kNone as its argument.
        reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    } //ExitPointBackendTracer
    
    public boolean ITracerFactory_isShutoff() {
    	// The same static test as ExitPointTracer, so both tracers switch on and off together.
    	return ExitPointTracer.isShutOff();
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return reentrancyLevel;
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
    	// Every argument is passed through unchanged; only the element type differs from the base
    	// tracer.
    	return new SkipDeepTraceTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, probeInformation, isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls, filterEnablerBit);
	} //constructTransactionElement

	@Override
	protected long getFilterEnablerBit() {
		return 0;
	}
	
	
} //ExitPointBackendTracer
