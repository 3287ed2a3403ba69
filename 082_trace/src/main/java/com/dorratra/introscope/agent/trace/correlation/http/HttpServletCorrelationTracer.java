/*
 * Reads a correlation identifier from the "CorID" header of the request that is the first argument
 * of the traced method, using a servlet helper obtained for that request's class loader. A missing
 * or empty header ends trace start at once. Any exception raised on the way is reported to the
 * agent's module feedback instead of propagating. Finishing a trace does nothing, and the tracer
 * never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class HttpServletCorrelationTracer extends ASingleInstanceTracerFactory {

    /**
     * Computed once per instance, at construction, from the instance reentrancy level, and
     * returned unchanged by ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);

    private static Module sModule = new Module("HttpServletCorrelationTracer");

    public HttpServletCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int traceIndex, final InvocationData traceData) {
        try {

            Object request = traceData.getInvocationParameterAsObject(0);

            // The request's own class loader goes to the factory; if parameter 0 is null,
            // request.getClass() throws a NullPointerException that the catch below reports.
            IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), getAgent().IAgent_getModuleFeedback());

            Object correlationId = helper.getHeader(request, "CorID");

            // A header value that equals "" is treated the same as an absent header.
            if ((correlationId == null) || (correlationId.equals(""))) {
                return;
            }

            CorrelationId correlatedTxnId = new CorrelationId(correlationId.toString());

        } catch (Exception ex) {
            getAgent().IAgent_getModuleFeedback().error(sModule, "ITracer_startTrace " + traceData + "  ITracer_startTrace exception " + ex);
        }
    }

    public void ITracer_finishTrace(int traceIndex, final InvocationData traceData) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLeveL;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
