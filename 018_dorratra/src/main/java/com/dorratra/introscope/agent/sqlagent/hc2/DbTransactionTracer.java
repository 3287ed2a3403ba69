/*
 * Lets database transaction traces be skipped for connections whose URL type is unknown. When
 * SQLNameFormatterUtilities says to ignore unknown URL types, startTrace first computes the blame
 * key, which may mark the invocation data with "ignoreUnknownUrlType". If the mark is set, both
 * startTrace and finishTrace return without calling the parent, so the trace is dropped at both
 * ends.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.jdbc.SQLNameFormatterUtilities;
import com.dorratra.util.properties.AttributeListing;

public class DbTransactionTracer extends BlamePointTracer  {

    public DbTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        if (SQLNameFormatterUtilities.isIgnoreUnknownUrlType()) {
            // bootstrap our filtering from within the blame point
            getBlameKey(tracerIndex, data, getModuleFeedback(), getCustomNameFormatter());

            if (data.get("ignoreUnknownUrlType") != null) {
                // Ignoring db transaction trace
                return;
            }
        }
        super.ITracer_startTrace(tracerIndex, data);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // Reads the mark left on the same InvocationData during startTrace, so a start that was
        // skipped is matched by a skipped finish.
        if (data.get("ignoreUnknownUrlType") != null) {
            // Ignoring db transaction trace
            return;
        }
        super.ITracer_finishTrace(tracerIndex, data);
    }
}
