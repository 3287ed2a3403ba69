package com.dorratra.introscope.agent.grizzly.monitoring;

import java.io.IOException;

import org.glassfish.grizzly.CloseType;
import org.glassfish.grizzly.Closeable;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.GenericCloseListener;
import org.glassfish.grizzly.http.KeepAliveProbe;

/**
 * Feeds Grizzly keep-alive events into the shared ApmMetrics. Hits, refuses and timeouts are
 * counted as incidents per interval, while the connection count is a level that moves up and down.
 */
public class ApmGrizzlyKeepAliveProbe implements KeepAliveProbe
{

    private ApmMetrics apmMetrics;
    private boolean isCloseListenerAdded;
    private GenericCloseListener closeListener;

    public ApmGrizzlyKeepAliveProbe(ApmMetrics apmMetrics)
    {
        this.apmMetrics = apmMetrics;
        this.closeListener = getCloseListener(apmMetrics);
    }

    /**
     * The listener decrements the connection count when a connection it is attached to closes.
     * This balances the increment made when the connection is accepted.
     */
    private GenericCloseListener getCloseListener(final ApmMetrics apmMetrics)
    {
        return new GenericCloseListener()
        {
            public void onClosed(Closeable closeable, CloseType closeType) throws IOException
            {
                apmMetrics.getKeepAliveConnectionsCount().ILongFluctuatingCounterDataAccumulator_decrement();
            }

        };
    }

    public void onConnectionAcceptEvent(Connection connection)
    {
        apmMetrics.getKeepAliveConnectionsCount().ILongFluctuatingCounterDataAccumulator_increment();
        if (!isCloseListenerAdded)
        {
            connection.addCloseListener(closeListener);
            isCloseListenerAdded = true;
        }

    }

    public void onHitEvent(Connection connection, int requestCounter)
    {
        apmMetrics.getKeepAliveHitsCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    public void onRefuseEvent(Connection connection)
    {
        apmMetrics.getKeepAliveRefusesCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    public void onTimeoutEvent(Connection connection)
    {
        apmMetrics.getKeepAliveTimeoutsCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

}
