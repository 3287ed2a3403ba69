/*
 * Abstract base for backend protocol tracers that carry correlation ids across calls. Starting and
 * finishing a trace do nothing here; subclasses use the helpers instead. The outgoing helper
 * creates an id and records in the invocation data that the correlation count was raised, and the
 * undo helper lowers the count once if that record is present. The incoming helper registers a
 * received id and, when a transaction root exists, adds the part before its first comma as a root
 * parameter. The reentrancy level is fixed from kNone, and the tracer never reports itself shut
 * off.
 */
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

public abstract class BackendProtocolsCorrelationTracer extends ASingleInstanceTracerFactory implements BackendProtocolsConstants
{
    private String tracerIncrementedCorrelationCountKey = null;
    protected Module module = null;
    protected IModuleFeedbackChannel logger = null;
    
    /**
     * A field initializer, so it runs before the constructor body.
     */
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel( ReentrancyLevel.kNone );

    private volatile VirtualStack virtualStack;


    public BackendProtocolsCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
      super(agent, attributeListing, probeIdentification, sample);
      module = new Module(this.getClass().getName());
      // Built from the runtime class name, so each subclass keeps its own marker in the invocation
      // data.
      tracerIncrementedCorrelationCountKey = module.getName() + ".Correlation.Count.Incremented";
      logger = agent.IAgent_getModuleFeedback();
      virtualStack = new VirtualStack(agent);
    }
    
    public void ITracer_startTrace(int tracerID, InvocationData invocationData)
    {}    
    
    public void ITracer_finishTrace(int tracerID, InvocationData invocationData)
    {
    }
    
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
      return reentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    protected final String getOutgoingCorrelationID(InvocationData invocationData)
    {
        String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        // This marker is what lets unGetOutgoingCorrelationID know that a decrement is owed.
        invocationData.put(tracerIncrementedCorrelationCountKey, Boolean.TRUE);
        return correlationId;
    }

    protected void unGetOutgoingCorrelationID(InvocationData invocationData)
    {
        Boolean incremented = (Boolean) invocationData.get(tracerIncrementedCorrelationCountKey);
        if (incremented != null && incremented.booleanValue())
        {
            // Clear the incremented marker
            invocationData.put(tracerIncrementedCorrelationCountKey, null);
            new CorrelationId().decrementCorrelationCount();
        }
    }

    protected void setIncomingCorrelationId(InvocationData invocationData, String correlationID, String additionalCorrelationParameterName) 
    {
        // A null or empty id registers nothing and adds no parameter.
        if (correlationID == null || correlationID.isEmpty()) {
            return;
        }
        // Creating the CorrelationId sets the incoming id on the stack.
        new CorrelationId(correlationID, false);

        // add correlation parameter
        setAdditionalCorrelationParameter(invocationData, correlationID, additionalCorrelationParameterName);
    }

    protected void setAdditionalCorrelationParameter(InvocationData invocationData, String correlationID, String additionalCorrelationParameterName) {
        if (correlationID == null || correlationID.isEmpty() ||
            additionalCorrelationParameterName == null || additionalCorrelationParameterName.isEmpty()) {
            return;
        }
        // Example: for "abc,def" the comma is at 3, giving "abc"; with no comma the index is -1
        // and the whole id is kept; for ",x" the index is 0, which fails the > 0 test, so ",x" is
        // kept whole.
        int firstComma = correlationID.indexOf(",");
        String minimalID = correlationID.substring(0, firstComma > 0 ? firstComma : correlationID.length());
        // The parameter is added only when the transaction cache has a root; otherwise it is
        // dropped without notice.
        if (VirtualStack.getTransactionCache().getRoot() != null) {
            virtualStack.addRootParameter(additionalCorrelationParameterName, minimalID);
        }
    }

}
