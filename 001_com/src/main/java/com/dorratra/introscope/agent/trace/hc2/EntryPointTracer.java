package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IEntryPointShutoff;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EntryPointTracer - an entry point needs to know if it has already been determined that it is a bad entry point.
 * If so meant to turn itself off.
 * It's implemented by "shutting off". Once shut off it can't be turned back on.
 * The shutting off can be "remote controlled". In order to do that the shutoff method
 * is static. Each instance of EntryPointTracer checks to see if some other entity has shut 
 * off all instances.
 *
 */
public class EntryPointTracer extends BlamePointTracer implements IEntryPointShutoff {
	
	/**
	 * Static and shared by every instance; once set by shutoffAllInstances it is never cleared.
	 */
	private static final AtomicBoolean GLOBAL_SHUTOFF = new AtomicBoolean(false);

	private AtomicBoolean fIsBadEntryPoint = new AtomicBoolean(false);
	
    public EntryPointTracer(IAgent argAgent, AttributeListing argDefinition, ProbeIdentification argProbe, Object argObject) {
        super(argAgent, argDefinition, argProbe, argObject);
        String className = argProbe.getProbeClassName();
        String methodName = argProbe.getProbeMethodName();
        String methodDescriptor = argProbe.getProbeMethodDescriptor();
        IIntelligentInstrumentationTracerHelper helper = HighPerformanceIntelligenceStackElement.getHelper();
        if (helper != null) {
           // Registers the method as IDENTIFIED at construction; nothing is registered when no
           // helper is available.
           helper.setEntryPointStateForMethod(className, methodName, methodDescriptor, FrontendCandidate.FrontEndCandidateState.IDENTIFIED.toString());
        }
    } //EntryPointTracer

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Off if this instance or all instances were shut off, or while the intelligence stack
        // element reports tracing on.
        return fIsBadEntryPoint.get() || GLOBAL_SHUTOFF.get() || HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.isTracingOn();
    }

    private boolean setBadEntryPoint()
    {
    	return fIsBadEntryPoint.compareAndSet(false, true); 
    } //setBadEntryPoint

    protected int getBlameStatus() {
    	return 3;
    }

    @Override
	protected long getFilterEnablerBit() {
		return 0;
	}
    
	public boolean shutoff() {
		return setBadEntryPoint();
	}
    
    /**
     * Returns true only for the first caller; later calls return false.
     */
    public static boolean shutoffAllInstances() {
    	return GLOBAL_SHUTOFF.compareAndSet(false, true);
    }
}
