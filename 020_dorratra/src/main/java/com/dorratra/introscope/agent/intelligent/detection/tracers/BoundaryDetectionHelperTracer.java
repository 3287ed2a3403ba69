/*
 * Asks for stack trace recording each time a traced method starts, by requesting a recording from
 * the detection admin's recorder and logging at trace level whether the request was approved. The
 * finish, transaction start, transaction end and aborted-transaction hooks do nothing. Reentrancy
 * is tracked per instance, and the tracer never reports itself as shut off.
 */
package com.dorratra.introscope.agent.intelligent.detection.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.intelligent.detection.Logger;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class BoundaryDetectionHelperTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * Fetched once when the class loads and shared by every instance of this tracer.
     */
    private static final AutomaticBoundaryDetectionAdmin DETECTION_ADMIN = AutomaticBoundaryDetectionAdmin.getInstance();
    public BoundaryDetectionHelperTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
    {
        super( agent, parameters, probe, sampleTracedObject );
    }
    
    public void ITracer_startTrace( int tracerIndex, InvocationData data )
    {
        // The index and invocation data are ignored, because only the fact that the traced method
        // started matters.
        suggestStackTraceRecording();
    }

    protected void suggestStackTraceRecording()
    {
        // record() returns whether the request was approved. The result only reaches the trace
        // log, so a refused request has no further effect here.
        boolean status = DETECTION_ADMIN.getStrackTraceRecorder().record();
        if( Logger.isTraceEnabled() )
        {
            Logger.logTraceMessage( this.getClass().getSimpleName() + " - stack trace recording request approval status: " + status );
        }
    }

    @Override
    public void ITracer_finishTrace( int tracerIndex, InvocationData data )
    {
    }

    @Override
    public void doOnStartTrace( int tracerIndex, IStackElement data, ITransactionElement element )
    {
    }

    @Override
    public void doOnEndTrace( int tracerIndex, IStackElement data, ITransactionElement element )
    {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    @Override
    protected void doOnAbortedTransactionEndTrace( int tracerIndex, IStackElement data )
    {
    }
}
