package com.dorratra.introscope.agent.intelligent.entrypoint.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.ConditionalTraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceProvider;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer whose only effect is to ask a stack trace recorder for a recording each time a traced
 * method starts; a subclass says which recorder. The finish and transaction callbacks do nothing.
 */
public abstract class AbstractDetectionHelperTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * Gives no trace, so the recorder takes its own.
     */
    protected static final StackTraceProvider NO_OP_TRACE_PROVIDER = new StackTraceProvider()
    {
        public StackTraceElement[] getTrace()
        {
            return null;
        }
    };

    /**
     * Records nothing; used while no stack trace recorder is set up.
     */
    protected static final ConditionalTraceRecorder NO_OP_CONDITONAL_RECORDER = new ConditionalTraceRecorder()
    {
        public boolean record( RecordingData threadLocalRecData, StackTraceProvider stackTraceProvider )
        {
            return false;
        }
    };

    public AbstractDetectionHelperTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
    {
        super( agent, parameters, probe, sampleTracedObject );
    }

    public void ITracer_startTrace( int tracerIndex, InvocationData data )
    {
        suggestStackTraceRecording();
    }

    /**
     * Asks the recorder for a recording of the current thread's stack.
     */
    protected abstract void suggestStackTraceRecording();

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
