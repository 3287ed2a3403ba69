/*
 * Measures the processor time a traced invocation uses between its start and its finish. At start,
 * a ProcessorTimes snapshot of the job's CPU, zAAP and zIIP times is read from the native library
 * and stored in the invocation data. At finish, a second snapshot is taken, and the differences,
 * clamped at zero, go into the main metric and two sibling metrics in the same node. All three
 * data points share one blame-stack snapshot. Every step returns early when the native library is
 * not loaded, and errors are printed rather than thrown.
 */
package com.dorratra.powerpack.zos;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer factory that records processor time for a tracer.
 *
 * Besides the main metric, two metrics are recorded in the same node:
 *   {Node}:ZAAP CPU Time (us)
 *   {Node}:ZIIP CPU Time (us)
 */
public final class ProcessorTimeTracer extends ASingleMetricTracerFactory
{
    /**
     * Each start on this tracer overwrites it, and it is read only in the blame-stack error
     * message, so it may hold another invocation's data.
     */
    InvocationData startData; // for debugging only.

    private static final String PROCESSOR_TIMES_KEY = "PROCESSOR_TIMES_KEY";
    private static final String ZAAP_TIME_METRIC = "ZAAP CPU Time (us)";
    private static final String ZIIP_TIME_METRIC = "ZIIP CPU Time (us)";

    public ProcessorTimeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);

        try
        {
            // A load failure is printed instead of thrown, so the tracer is still built; its trace
            // methods then do nothing.
            LibraryLoader.loadLibrary(agent);
        }
        catch (Exception e)
        {
            System.out.println("ProcessorTimeTracer can't load library: " +
                e.toString());
        }
    }

    /** {@inheritDoc} */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (!LibraryLoader.libraryLoaded())
        {
            return;
        }

        startData = data;
        saveStartProcessorTimesIn(data);
        // The blame stack is pushed even when no times were saved, so recordMetrics pops it on
        // both of its paths.
        addToBlameStackIfEnabled(data);
    }

    private void saveStartProcessorTimesIn(InvocationData data)
    {
        ILongAverageDataAccumulator cpTimeMetric = (ILongAverageDataAccumulator)getDataAccumulator(data);
        // When the main metric is missing or shut off, nothing is stored, so finish finds no begin
        // times and records no metrics.
        if (!shouldRecordMetric(cpTimeMetric))
        {
            return;
        }

        try
        {
            data.put(PROCESSOR_TIMES_KEY, new ProcessorTimes());
        }
        catch (Exception e)
        {
            // Exceptions here and in finish are printed so that they don't reach the traced
            // method's caller.
            e.printStackTrace();

        }
    }

    /** {@inheritDoc} */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        try
        {
            recordMetrics(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void recordMetrics(InvocationData data) throws Exception
    {
        if (!LibraryLoader.libraryLoaded())
        {
            return;
        }

        if (data == null)
        {
            return;
        }

        // We want to put the new metrics in the same node as the main metric so look it up.
        String nodeName = nodeNameFromData(data);
        if (nodeName == null)
        {
            // If the node name is null then we have nowhere to add the metric.  Exit.
            System.out.println ("ProcessorTimeTracer is unable to extract a node name");
            return;
        }


        ProcessorTimes begin = (ProcessorTimes)data.get(PROCESSOR_TIMES_KEY);
        if (begin == null)
        {
            // No start times were saved; still pop the blame stack pushed at start.
            removedBlameStackSnapshot(data);
            return;
        }
        ProcessorTimes end = new ProcessorTimes();

        // For example, begin 1200 and end 1500 give 300; an end value below the begin value gives
        // 0.
        long cpTimeDelta = nonNegative(end.cpTime - begin.cpTime);
        long zaapTimeDelta = nonNegative(end .zaapTime - begin.zaapTime);
        long ziipTimeDelta = nonNegative(end.ziipTime - begin.ziipTime);

        ILongAverageDataAccumulator cpTimeMetric = (ILongAverageDataAccumulator)getDataAccumulator(data);
        ILongAverageDataAccumulator zaapTimeMetric = metricFor(nodeName, ZAAP_TIME_METRIC);
        ILongAverageDataAccumulator ziipTimeMetric = metricFor(nodeName, ZIIP_TIME_METRIC);

        // Popped once, and the same snapshot is attached to all three data points.
        BlameStackSnapshot snapshot = removedBlameStackSnapshot(data);
        recordMetric(cpTimeMetric, cpTimeDelta, snapshot);
        recordMetric(zaapTimeMetric, zaapTimeDelta, snapshot);
        recordMetric(ziipTimeMetric, ziipTimeDelta, snapshot);
    }

    private BlameStackSnapshot removedBlameStackSnapshot(InvocationData data)
    {
        BlameStackSnapshot snapshot = null;
        try
        {
            snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);
        }
        catch (Exception e)
        {
            System.out.println("Error popping blame stack - data = " + data + ", startData = " + startData);
            e.printStackTrace();
        }
        return snapshot;
    }

    private String nodeNameFromData(InvocationData data)
    {
        String fullMetricName = data.getComponentName();
        if (fullMetricName == null)
        {
            fullMetricName = data.getOriginalComponentName();
        }

        if (fullMetricName == null)
        {
            fullMetricName = formatParameterizedName(data);
        }

        if (fullMetricName == null)
        {
            return null;
        }

        return nodeNameFromFullMetric(fullMetricName);
    }

    private String nodeNameFromFullMetric(String fullMetricName)
    {
        int colonOffset = fullMetricName.indexOf(":");
        // For "Frontends|App:Average Response Time (ms)" this gives "Frontends|App"; a name with
        // no colon, or with a colon at index 0, is kept whole.
        return (colonOffset > 0) ? fullMetricName.substring(0, colonOffset) : fullMetricName;
    }

    private ILongAverageDataAccumulator metricFor(String nodeName, String metricName)
    {
        String fullMetricName = nodeName + ":" + metricName;
        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(fullMetricName);
    }

    private void recordMetric(ILongAverageDataAccumulator metric, long value, BlameStackSnapshot snapshot)
        {
        if (shouldRecordMetric(metric))
        {
            metric.ILongAggregatingDataAccumulator_recordDataPoint(value, snapshot);
        }
    }

    private boolean shouldRecordMetric(ILongAverageDataAccumulator metric)
    {
        // The null check covers accumulators that could not be obtained from the factory.
        if ((metric == null) ||
            (metric.IDataAccumulator_isShutOff()))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private long nonNegative(long value)
    {
        // Negative time deltas are clamped to zero.
        return value < 0 ? 0 : value;
    }

    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
        {
            // The main metric is created as a long average, which the casts in
            // saveStartProcessorTimesIn and recordMetrics depend on.
            return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
        }

    /**
     * Utility class to keep hold of some processor time values.  It doesn't
     * do much more than bundle up the three values in a class so they can be
     * stored together in the tracer.
     */
    private class ProcessorTimes
    {
        public long cpTime;
        public long zaapTime;
        public long ziipTime;

        public ProcessorTimes()
        {
            // Each snapshot makes a fresh native call; if the library is not loaded or the call
            // throws, all three values stay 0.
            SystemInfo info = new SystemInfo();
            info.updateCurrentProcessorTimes();
            // Only updateCurrentProcessorTimes ran, so this is the native CPU time value, not a
            // TCB plus SRB sum.
            cpTime = info.getTotalTime();
            zaapTime = info.getZaapTime();
            ziipTime = info.getZiipTime();
        }
    }
}
