/*
 * Holds one shared set of metric accumulators for the HTTP probe collector and updates them when
 * connections, disconnections, probe requests, web server details and memory-grid membership
 * changes are reported. Each accumulator comes from the data accumulator factory of the agent that
 * ConnectionHolder holds, so that agent must be available before any accumulator is created. The
 * accumulators are created either all at once by init() or one at a time by their getters on first
 * use. The connect, disconnect and probe request report methods return at once and do their
 * updates on another thread through CompletableFuture.runAsync. The web server and memory-grid
 * methods update on the caller's thread.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

import java.util.concurrent.CompletableFuture;

public class ReportMetrics {
    /**
     * The single shared instance, assigned by the static block at the end of the class.
     */
    private static final ReportMetrics INSTANCE;

    /**
     * Private so that getInstance() is the only way to reach the metrics.
     */
    private ReportMetrics() {}

//------------------------------------------------------------
    private ILongFluctuatingCounterDataAccumulator connectionCountDataAccumulator;
    /**
     * Records one data point per reported connection, holding its connect time in milliseconds.
     */
    private ILongAverageDataAccumulator connectionTimeDataAccumulator;

    /**
     * Gets one incident for each connection that is reported as a reconnect.
     */
    private ILongIntervalCounterDataAccumulator reconnectCountDataAccumulator;

    /**
     * Records one data point per probe request, holding its time in milliseconds.
     */
    private ILongAverageDataAccumulator requestTimeDataAccumulator;

    /**
     * Gets one incident per probe request reported.
     */
    private ILongIntervalCounterDataAccumulator requestCountDataAccumulator;

    /**
     * Incremented when a grid member is added and decremented when one is removed, with no clamp
     * at zero, unlike the connection count.
     */
    private ILongFluctuatingCounterDataAccumulator memGridMemberCountDataAccumulator;

    /**
     * Metric names are this prefix plus ":" and a name, except the member count, which adds one
     * more path segment before the colon.
     */
    private static final String METRIC_PREFIX = "Agent Stats|Sustainability|HTTP Probe Collector";

//------------------------------------------------------------
    public static ReportMetrics getInstance()
    {
        return INSTANCE;
    }

//------------------------------------------------------------
    public void init()
    {
        // Each initializer reassigns its field, so calling init() again fetches the accumulators
        // afresh, sets the connection count back to 0 and records another 0 on the request count.
        initRequestCountDataAccumulator();
        initConnectionCountDataAccumulator();
        initReconnectCountDataAccumulator();

        initConnectionTimeDataAccumulator();
        initRequestTimeDataAccumulator();

        initMemGridMemberCountDataAccumulator();
    }

//------------------------------------------------------------
    public ILongFluctuatingCounterDataAccumulator getConnectionCountDataAccumulator()
    {
        // Lazy creation covers callers that report before init() has run.
        if(connectionCountDataAccumulator == null)
        {
            initConnectionCountDataAccumulator();
        }
        return connectionCountDataAccumulator;
    }

    private void initConnectionCountDataAccumulator()
    {
        // Throws if ConnectionHolder has no agent yet, because the factory is read from it.
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        connectionCountDataAccumulator = dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(METRIC_PREFIX + ":Connection Count");
        // Starts the gauge at 0, so it reports a value before the first connection arrives.
        connectionCountDataAccumulator.ILongCounterDataAccumulator_setValue(0L);
    }

//------------------------------------------------------------
    public ILongAverageDataAccumulator getConnectionTimeDataAccumulator()
    {
        if(connectionTimeDataAccumulator == null)
        {
            initConnectionTimeDataAccumulator();
        }
        return connectionTimeDataAccumulator;
    }

    public void initConnectionTimeDataAccumulator()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        connectionTimeDataAccumulator = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(METRIC_PREFIX + ":Connection Time (ms)");
    }

//------------------------------------------------------------
    public ILongIntervalCounterDataAccumulator getReconnectCountDataAccumulator()
    {
        if(reconnectCountDataAccumulator == null)
        {
            initReconnectCountDataAccumulator();
        }
        return reconnectCountDataAccumulator;
    }

    private void initReconnectCountDataAccumulator()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        reconnectCountDataAccumulator = dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + ":Reconnection Count");
    }

//------------------------------------------------------------
    public ILongAverageDataAccumulator getRequestTimeDataAccumulator()
    {
        if(requestTimeDataAccumulator == null)
        {
            initRequestTimeDataAccumulator();
        }
        return requestTimeDataAccumulator;
    }

    private void initRequestTimeDataAccumulator()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestTimeDataAccumulator = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(METRIC_PREFIX + ":Probe Requests Time (ms)");
    }

//------------------------------------------------------------
    public ILongIntervalCounterDataAccumulator getRequestCountDataAccumulator()
    {
        if(requestCountDataAccumulator == null)
        {
            initRequestCountDataAccumulator();
        }
        return requestCountDataAccumulator;
    }

    private void initRequestCountDataAccumulator()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestCountDataAccumulator = dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + ":Probe Request Count");
        // A zero-valued data point is recorded when the accumulator is created.
        requestCountDataAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(0L);
    }

//------------------------------------------------------------
    public ILongFluctuatingCounterDataAccumulator getMemGridMemberCountDataAccumulator()
    {
        if(memGridMemberCountDataAccumulator == null)
        {
            initMemGridMemberCountDataAccumulator();
        }
        return memGridMemberCountDataAccumulator;
    }

    private void initMemGridMemberCountDataAccumulator()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        memGridMemberCountDataAccumulator = dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(METRIC_PREFIX + "|Hazelcast:Member Count");
    }

//------------------------------------------------------------
    public void reportConnectMetric(long timeTaken)
    {
        // Runs on the common fork-join pool, so the caller does not wait for the accumulators;
        // this overload treats the connection as a first connect.
        CompletableFuture.runAsync(() -> getInstance().reportConnectionMetricAsync(timeTaken, false));
    }

    public void reportConnectMetric(long timeTaken, boolean reconnect)
    {
        // When reconnect is true, the reconnection counter also gets an incident.
        CompletableFuture.runAsync(() -> getInstance().reportConnectionMetricAsync(timeTaken, reconnect));
    }

    public void reportDisconnectMetric()
    {
        CompletableFuture.runAsync(() -> getInstance().reportDisconnectionMetricAsync());
    }

    public void reportProbeRequestMetric(long timeTaken)
    {
        CompletableFuture.runAsync(() -> getInstance().reportRequestMetricAsync(timeTaken));
    }

//------------------------------------------------------------
    public void reportConnectionMetricAsync(long timeTaken, boolean reconnect)
    {
        // The same three updates happen for every connect; only the reconnection count depends on
        // the flag.
        getConnectionCountDataAccumulator().ILongFluctuatingCounterDataAccumulator_increment();
        getConnectionTimeDataAccumulator().ILongAggregatingDataAccumulator_recordDataPoint(timeTaken);
        if(reconnect)
        {
            getReconnectCountDataAccumulator().ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

//------------------------------------------------------------
    public void reportDisconnectionMetricAsync()
    {
        // Decrements first and then reads the result, so a disconnect with the count already at 0
        // gives -1, which the next step resets to 0.
        getConnectionCountDataAccumulator().ILongFluctuatingCounterDataAccumulator_decrement();
        long value = getConnectionCountDataAccumulator().ILongCounterDataAccumulator_getLongValue();
        if(value < 0)
        {
            getConnectionCountDataAccumulator().ILongCounterDataAccumulator_setValue(0L);
        }
    }

//------------------------------------------------------------
    public void reportRequestMetricAsync(long timeTaken)
    {
        getRequestCountDataAccumulator().ILongIntervalCounterDataAccumulator_addSingleIncident();
        getRequestTimeDataAccumulator().ILongAggregatingDataAccumulator_recordDataPoint(timeTaken);
    }

    public void reportWebServerMetric(String value)
    {
        // Runs synchronously and creates a string constant metric that carries the given value.
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        dataAccumulatorFactory.safeGetStringConstantDataAccumulator(
                METRIC_PREFIX + ":HTTP WebServer",
                value);
    }

    public void reportMemoryGridMemberAdded()
    {
        getMemGridMemberCountDataAccumulator().ILongFluctuatingCounterDataAccumulator_increment();
    }

    public void reportMemoryGridMemberRemoved()
    {
        getMemGridMemberCountDataAccumulator().ILongFluctuatingCounterDataAccumulator_decrement();
    }

    static
    {
        // Builds the singleton when the class is loaded.
        INSTANCE = new ReportMetrics();
    }

}
