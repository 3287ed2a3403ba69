package com.dorratra.introscope.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is the base for correlation tracers. Start and finish do nothing unless a subclass
 * overrides them.
 */
public abstract class BackendProtocolsCorrelationTracer extends ASingleInstanceTracerFactory implements BackendProtocolsConstants {
    
    private String tracerIncrementedCorrelationCountKey = null;
    protected Module module = null;
    protected IModuleFeedbackChannel logger = null;
    /**
     * This is computed once per instance during field initialization. That runs after the
     * superclass constructor and before module and logger are set in the constructor body.
     */
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    private volatile VirtualStack virtualStack;

    
    /** Subclasses define their own constructor as follows:
    * <blockquote>
    *  <pre>
        public XXXTracer(IAgent agent, AttributeListing attributeListing,
        ProbeIdentification probeIdentification, Object sample) {
            super(agent, attributeListing, probeIdentification, sample);
        }
   </pre>
   </blockquote>
   */
    public BackendProtocolsCorrelationTracer(IAgent agent,
                                             AttributeListing attributeListing,
                                             ProbeIdentification probeIdentification,
                                             Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
        
        module = new Module(this.getClass().getName());
        // Each tracer class has its own flag key in the shared invocation data. A module named "X"
        // gives "X.Correlation.Count.Incremented".
        tracerIncrementedCorrelationCountKey = module.getName() + CORRELATION_COUNT_INCREMENTED_SUFFIX;
        logger = agent.IAgent_getModuleFeedback();
        virtualStack = new VirtualStack(agent);
    }
    
    

    /** The default implementation does nothing; subclasses override it. */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    }
    
    /** The default implementation does nothing; subclasses override it. */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }

    
    /**
     * Returns the reentrancy level calculated from ReentrancyLevel.kNone.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return reentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        // This tracer never reports itself as shut off.
        return false;
    }

    
    /** Manages generating a CorrelationID that can be used by backends */
    protected final String getOutgoingCorrelationID(InvocationData invocationData) {
        final String correlationID = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        // The flag lets unGetOutgoingCorrelationID decrement the count only when this tracer
        // produced an id.
        invocationData.put(tracerIncrementedCorrelationCountKey, Boolean.TRUE);
        return correlationID;
    }
    
    
    /** Decrements the correlation count again if this tracer incremented it */
    protected void unGetOutgoingCorrelationID(InvocationData invocationData) {
        Boolean incremented = (Boolean) invocationData.get(tracerIncrementedCorrelationCountKey);
        if(incremented != null && incremented) {
            // The flag is cleared before decrementing, so a second call does not decrement again.
            invocationData.put(tracerIncrementedCorrelationCountKey, null);
            new CorrelationId().decrementCorrelationCount();
        }
    }
    
    /** For use when getting a correlation ID from a call.  */
    protected void setIncomingCorrelationId(InvocationData invocationData, String correlationIdReturnedByCall, String secondaryCorrelationParameterName) {
        // Null or empty ids are ignored and nothing is recorded.
        if (correlationIdReturnedByCall != null && !correlationIdReturnedByCall.isEmpty()) {
            // the instance is not kept; constructing it applies the incoming id
            new CorrelationId(correlationIdReturnedByCall, false);
           
            setAdditionalCorrelationParameter(invocationData, correlationIdReturnedByCall, secondaryCorrelationParameterName);
        }    
    }
    
    /** Adds the part of the correlation ID before the first comma as a VirtualStack root parameter */
    protected void setAdditionalCorrelationParameter(InvocationData invocationData, String correlationIdReturnedByCall, String secondaryCorrelationParameterName) {
        if (correlationIdReturnedByCall != null && !correlationIdReturnedByCall.isEmpty() 
                && secondaryCorrelationParameterName != null && !secondaryCorrelationParameterName.isEmpty()) {
            final int firstCommaIndex = correlationIdReturnedByCall.indexOf(",");
            
            // "abc,def" gives "abc". A string with no comma, or with a comma at index 0, is kept
            // whole.
            final String simpleCorrelationIdReturnedByCall = correlationIdReturnedByCall.substring(0, firstCommaIndex > 0 ? firstCommaIndex : correlationIdReturnedByCall.length());
            if (VirtualStack.getTransactionCache().getRoot() != null) {
                // only add the parameter while a transaction is active
                virtualStack.addRootParameter(secondaryCorrelationParameterName, simpleCorrelationIdReturnedByCall);
            }
        }
    }
}
