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

/**
 * This tracer is designed to detect and make record of an exception that has occured on an
 * Async Thread, decorating the async stack with the error.
 */
public class AsyncThreadErrorTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * This names the tracer parameter that selects which invocation parameter holds the error.
     */
    private static final String kErrorObjextIndexKey = "errorObject";
    protected final IModuleFeedbackChannel feedback;
    protected static Module module = new Module("AsyncThreadErrorTracer");

    private final int errorObjectIndex;
    protected final AsyncVirtualStack asyncStack;
    
    public AsyncThreadErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack   = AsyncVirtualStack.getInstance(agent);
        // The default of -1 means that the invoked object itself is taken as the error.
        errorObjectIndex = calculateIntegerParameter(kErrorObjextIndexKey, -1);
    }

    private Object findErrorObject(InvocationData data)
    {
        // With a configured parameter index the error is that parameter, otherwise the invoked object
        if(errorObjectIndex  >= 0)
        {
            return data.getInvocationParameterAsObject(this.errorObjectIndex);
        }

        return data.getInvocationObject();
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // The error is recorded at start, because finishTrace does nothing. A null object gives
        // "Unspecified error." and anything else gives its toString.
        Object errorObject = findErrorObject(data);
        String errorMsg  = "Unspecified error.";
        if (errorObject != null) errorMsg = errorObject.toString();
        this.asyncStack.decorateAsyncStackWithError(data, errorMsg);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        // nothing to do here
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // kNone reentrancy is used, as in AsyncHttpServletDetectionTracer.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // This tracer never shuts itself off.
        return false;
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex,
            IStackElement data) {
        // nothing to do here
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
        // nothing to do here
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
        // nothing to do here
    }


}
