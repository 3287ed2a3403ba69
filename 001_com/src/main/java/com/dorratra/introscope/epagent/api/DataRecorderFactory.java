package com.dorratra.introscope.epagent.api;

/**
 * Makes the EPAgent's recorders, each over the agent API recorder of its metric (made by
 * {@link com.dorratra.introscope.agent.api.DataRecorderFactory}). Recorders of a type given by
 * name parse the text values that the EPAgent's clients send.
 */
public final class DataRecorderFactory
{
    private DataRecorderFactory()
    {
    }

    public static IntCounterDataRecorder createIntCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (IntCounterDataRecorder) createChecked("IntCounter", metricName);
    }

    public static IntAverageDataRecorder createIntAverageDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (IntAverageDataRecorder) createChecked("IntAverage", metricName);
    }

    public static LongAverageDataRecorder createLongAverageDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (LongAverageDataRecorder) createChecked("LongAverage", metricName);
    }

    public static PerIntervalCounterDataRecorder createPerIntervalCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (PerIntervalCounterDataRecorder) createChecked("PerIntervalCounter", metricName);
    }

    public static TimestampDataRecorder createTimestampDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (TimestampDataRecorder) createChecked("Timestamp", metricName);
    }

    public static StringEventDataRecorder createStringEventDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return (StringEventDataRecorder) createChecked("StringEvent", metricName);
    }

    /**
     * @param type the metric type, in any case: IntCounter, IntAverage, IntRate, LongCounter,
     *        LongAverage, StringEvent, Timestamp, PerIntervalCounter or DeltaCounter
     * @return a recorder of the metric that records text values of that type
     * @throws IllegalMetricTypeException if the type is none of these
     */
    public static DataRecorder createDataRecorderForType(String type, String metricName)
        throws IllegalMetricNameException, IllegalMetricTypeException
    {
        String t = type == null ? "" : type.trim().toLowerCase();
        try
        {
            if (t.equals("intcounter"))
                return new IntCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntCounterDataRecorder(metricName));
            if (t.equals("intaverage"))
                return new IntAverage(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntAverageDataRecorder(metricName));
            if (t.equals("intrate"))
                return new IntRate(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntRateDataRecorder(metricName));
            if (t.equals("longcounter"))
                return new LongCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createLongCounterDataRecorder(metricName));
            if (t.equals("longaverage"))
                return new LongAverage(com.dorratra.introscope.agent.api.DataRecorderFactory.createLongAverageDataRecorder(metricName));
            if (t.equals("stringevent"))
                return new StringEvent(com.dorratra.introscope.agent.api.DataRecorderFactory.createStringEventDataRecorder(metricName));
            if (t.equals("timestamp"))
                return new Timestamp(com.dorratra.introscope.agent.api.DataRecorderFactory.createTimestampDataRecorder(metricName));
            if (t.equals("perintervalcounter"))
                return new PerIntervalCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createPerIntervalCounterDataRecorder(metricName));
            if (t.equals("deltacounter"))
                return new DeltaCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createDeltaCounterDataRecorder(metricName));
        }
        catch (com.dorratra.introscope.agent.api.IllegalMetricNameException e)
        {
            throw new IllegalMetricNameException(e.getMessage(), e);
        }
        throw new IllegalMetricTypeException("Unknown metric type " + type + " of metric " + metricName);
    }

    private static DataRecorder createChecked(String type, String metricName) throws IllegalMetricNameException
    {
        try
        {
            return createDataRecorderForType(type, metricName);
        }
        catch (IllegalMetricTypeException e)
        {
            // the types asked for here are all known
            throw new IllegalStateException(e);
        }
    }

    private static int parseInt(String value) throws IllegalValueException
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (RuntimeException e)
        {
            throw new IllegalValueException("Not an int value: " + value, e);
        }
    }

    private static long parseLong(String value) throws IllegalValueException
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (RuntimeException e)
        {
            throw new IllegalValueException("Not a long value: " + value, e);
        }
    }

    /**
     * A recorder over the agent API recorder of its metric.
     */
    private abstract static class ARecorder implements HttpDataRecorder
    {
        private final com.dorratra.introscope.agent.api.DataRecorder fDelegate;

        ARecorder(com.dorratra.introscope.agent.api.DataRecorder delegate)
        {
            fDelegate = delegate;
        }

        public String getMetricName()
        {
            return fDelegate.getMetricName();
        }

        public void reinitialize()
        {
            fDelegate.reinitialize();
        }

        public boolean isRemoved()
        {
            return fDelegate.isRemoved();
        }

        public boolean hasBackingMetric()
        {
            try
            {
                return fDelegate.getMetricName() != null;
            }
            catch (RuntimeException e)
            {
                // a metric the clamp dropped has an accumulator without a metric
                return false;
            }
        }

        public String toString()
        {
            return getClass().getSimpleName() + " recorder of " + fDelegate;
        }
    }

    private static final class IntCounter extends ARecorder implements IntCounterDataRecorder
    {
        private final com.dorratra.introscope.agent.api.IntCounterDataRecorder fRecorder;

        IntCounter(com.dorratra.introscope.agent.api.IntCounterDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordCurrentValue(parseInt(value));
        }

        public void recordCurrentValue(int value)
        {
            fRecorder.recordCurrentValue(value);
        }

        public void add(int delta)
        {
            fRecorder.add(delta);
        }

        public void subtract(int delta)
        {
            fRecorder.subtract(delta);
        }
    }

    private static final class IntAverage extends ARecorder implements IntAverageDataRecorder
    {
        private final com.dorratra.introscope.agent.api.IntAverageDataRecorder fRecorder;

        IntAverage(com.dorratra.introscope.agent.api.IntAverageDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordDataPoint(parseInt(value));
        }

        public void recordDataPoint(int value)
        {
            fRecorder.recordDataPoint(value);
        }
    }

    private static final class IntRate extends ARecorder
    {
        private final com.dorratra.introscope.agent.api.IntRateDataRecorder fRecorder;

        IntRate(com.dorratra.introscope.agent.api.IntRateDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            try
            {
                fRecorder.recordMultipleIncidents(parseInt(value));
            }
            catch (com.dorratra.introscope.agent.api.IllegalValueException e)
            {
                throw new IllegalValueException(e.getMessage(), e);
            }
        }
    }

    private static final class LongCounter extends ARecorder
    {
        private final com.dorratra.introscope.agent.api.LongCounterDataRecorder fRecorder;

        LongCounter(com.dorratra.introscope.agent.api.LongCounterDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordCurrentValue(parseLong(value));
        }
    }

    private static final class LongAverage extends ARecorder implements LongAverageDataRecorder
    {
        private final com.dorratra.introscope.agent.api.LongAverageDataRecorder fRecorder;

        LongAverage(com.dorratra.introscope.agent.api.LongAverageDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordDataPoint(parseLong(value));
        }

        public void recordDataPoint(long value)
        {
            fRecorder.recordDataPoint(value);
        }
    }

    private static final class StringEvent extends ARecorder implements StringEventDataRecorder
    {
        private final com.dorratra.introscope.agent.api.StringEventDataRecorder fRecorder;

        StringEvent(com.dorratra.introscope.agent.api.StringEventDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value)
        {
            fRecorder.recordDataPoint(value);
        }

        public void recordDataPoint(String dataPoint)
        {
            fRecorder.recordDataPoint(dataPoint);
        }
    }

    private static final class Timestamp extends ARecorder implements TimestampDataRecorder
    {
        private final com.dorratra.introscope.agent.api.TimestampDataRecorder fRecorder;

        Timestamp(com.dorratra.introscope.agent.api.TimestampDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            recordTimestamp(parseLong(value));
        }

        public void recordTimestamp(long timestamp) throws IllegalValueException
        {
            try
            {
                fRecorder.recordTimestamp(timestamp);
            }
            catch (com.dorratra.introscope.agent.api.IllegalValueException e)
            {
                throw new IllegalValueException(e.getMessage(), e);
            }
        }
    }

    private static final class PerIntervalCounter extends ARecorder implements PerIntervalCounterDataRecorder
    {
        private final com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder fRecorder;

        PerIntervalCounter(com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            recordMultipleIncidents(parseInt(value));
        }

        public void recordIncident()
        {
            fRecorder.recordIncident();
        }

        public void recordMultipleIncidents(int incidentCount) throws IllegalValueException
        {
            try
            {
                fRecorder.recordMultipleIncidents(incidentCount);
            }
            catch (com.dorratra.introscope.agent.api.IllegalValueException e)
            {
                throw new IllegalValueException(e.getMessage(), e);
            }
        }
    }

    private static final class DeltaCounter extends ARecorder
    {
        private final com.dorratra.introscope.agent.api.DeltaCounterDataRecorder fRecorder;

        DeltaCounter(com.dorratra.introscope.agent.api.DeltaCounterDataRecorder recorder)
        {
            super(recorder);
            fRecorder = recorder;
        }

        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordDelta(parseLong(value));
        }
    }
}
