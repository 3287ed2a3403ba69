/*
 * Counts, per interval, each traced call that finishes with a non-null result accepted by the
 * result filter, adding one incident per call. startTrace pushes a blame stack entry, and
 * finishTrace pops it and passes the resulting snapshot into a long interval counter accumulator.
 * Both steps do nothing when the shared overhead check in SocketAcceptMappingTracer returns true.
 * A call marked as socket-clamped still has its blame entry popped but is not counted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class SummaryReceiveMethodPerIntervalCounter
                        extends ASingleMetricTracerFactory
{
    public SummaryReceiveMethodPerIntervalCounter(
                                                    IAgent agent
                                                    , AttributeListing parameters
                                                    , ProbeIdentification probe
                                                    , Object sampleTracedObject
                                                )
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public final void ITracer_startTrace(int iOverheadMgrIndex, InvocationData data)
    {
        // When the overhead check returns true, nothing is pushed, and finishTrace makes the same
        // check.
        if (SocketAcceptMappingTracer.checkWithOverheadMgr())
        {
            return;
        }
        // The blame stack entry pushed here is popped in finish, unless finish returns early on
        // the overhead check.
        addToBlameStackIfEnabled(data);
    }
    
    protected final IDataAccumulator createDataAccumulator(String stFormattedName)
    {
        // finishTrace casts the result of getDataAccumulator to
        // ILongIntervalCounterDataAccumulator, so the accumulator type made here must stay a long
        // interval counter.
        return(getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(stFormattedName));
    }
    
    public final void ITracer_finishTrace(int iOverheadMgrIndex, InvocationData data )
    {
        if (SocketAcceptMappingTracer.checkWithOverheadMgr())
        {
            return;
        }
        // A clamped call still pops its entry, keeping the blame stack balanced with the push in
        // startTrace, but it adds no incident.
        if (data.isSocketClamped())
        {
            removeFromBlameStackIfEnabledAndReturnSnapshot(data);
            return;
        }
        BlameStackSnapshot blameStackSnapshot = 
              removeFromBlameStackIfEnabledAndReturnSnapshot(data);
        
        // Calls with no result available, such as void methods, and calls returning null are not
        // counted.
        if (data.hasMethodResultAvailable() && (data.getInvocationReturnValueAsObject() != null))
        {
            if (invocationPassesResultFilter(data))
            {
                ILongIntervalCounterDataAccumulator incrementer = 
                          (ILongIntervalCounterDataAccumulator) getDataAccumulator(data);
                // A shut-off accumulator is skipped, but the blame entry has already been popped
                // above.
                if (!incrementer.IDataAccumulator_isShutOff())
                {
                    incrementer.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
                }
            }
        }
    }
    
}
