/*
 * Turns Grizzly HTTP server request events into counters in the shared ApmMetrics. Received,
 * completed, timed-out and cancelled requests each add one to their own interval counter.
 * Suspension is kept as a gauge that a suspend raises and a resume lowers, so it reflects the
 * requests suspended at that moment. Each event reaches its accumulator through an ApmMetrics
 * getter, which looks the accumulator up on first use if init() has not run yet.
 */
package com.dorratra.introscope.agent.grizzly.monitoring;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.server.HttpServerFilter;
import org.glassfish.grizzly.http.server.HttpServerProbe;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

public class ApmGrizzlyWebServerProbe extends HttpServerProbe.Adapter
{
    private ApmMetrics apmMetrics;


    public ApmGrizzlyWebServerProbe(ApmMetrics apmMetrics)
    {
        this.apmMetrics = apmMetrics;
    }

    public void onRequestReceiveEvent(HttpServerFilter filter, Connection connection, Request request)
    {
        apmMetrics.getRequestReceivedCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    public void onRequestCompleteEvent(HttpServerFilter filter, Connection connection, Response response)
    {
        apmMetrics.getRequestCompletedCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    public void onRequestSuspendEvent(HttpServerFilter filter, Connection connection, Request request)
    {
        // Paired with onRequestResumeEvent: three suspends and one resume leave the gauge at 2.
        apmMetrics.getRequestSuspendCount().ILongFluctuatingCounterDataAccumulator_increment();
    }

    public void onRequestResumeEvent(HttpServerFilter filter, Connection connection, Request request)
    {
        apmMetrics.getRequestSuspendCount().ILongFluctuatingCounterDataAccumulator_decrement();
    }

    public void onRequestTimeoutEvent(HttpServerFilter filter, Connection connection, Request request)
    {
        apmMetrics.getRequestTimedOutCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    public void onRequestCancelEvent(HttpServerFilter filter, Connection connection, Request request)
    {
        apmMetrics.getRequestCancelledCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
}
