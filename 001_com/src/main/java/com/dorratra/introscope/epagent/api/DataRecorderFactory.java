/*
 * Builds the EPAgent's metric recorders, each of which wraps the agent API recorder of one metric.
 * createDataRecorderForType normalizes the type name, gets the matching recorder from the agent
 * API factory and wraps it in one of the nested classes. The typed create methods go through it by
 * way of createChecked and cast the result. ARecorder forwards the lifecycle calls to the wrapped
 * recorder, and the numeric wrappers parse the text with parseInt or parseLong before recording
 * it. Agent API exceptions for bad names or rejected values are rethrown as the EPAgent's own
 * exceptions, with the same message and cause.
 */
package com.dorratra.introscope.epagent.api;

/**
 * Makes the EPAgent's recorders: each is the agent API recorder of its metric (made by
 * {@link com.dorratra.introscope.agent.api.DataRecorderFactory}, whose recorder types the EPAgent's
 * extend) and also records the text values that the EPAgent's clients send, parsed as its type wants.
 */
public final class DataRecorderFactory
{
    /**
     * Only the static methods are meant to be used, so no instance is made.
     */
    private DataRecorderFactory()
    {
    }

    /**
     * The cast holds because the nested class made for "IntCounter" implements
     * IntCounterDataRecorder. The same holds for the other typed creators and their interfaces.
     */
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
        // The match ignores case and surrounding blanks, so " IntCounter " and "intcounter" both
        // pick IntCounter. A null type becomes "", which matches no type and falls through to the
        // unknown-type exception.
        String normalizedType = type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT);
        // The try covers only the agent API factory calls, because those are what reject a metric
        // name.
        try
        {
            if (normalizedType.equals("intcounter"))
                return new IntCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntCounterDataRecorder(metricName));
            if (normalizedType.equals("intaverage"))
                return new IntAverage(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntAverageDataRecorder(metricName));
            if (normalizedType.equals("intrate"))
                return new IntRate(com.dorratra.introscope.agent.api.DataRecorderFactory.createIntRateDataRecorder(metricName));
            if (normalizedType.equals("longcounter"))
                return new LongCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createLongCounterDataRecorder(metricName));
            if (normalizedType.equals("longaverage"))
                return new LongAverage(com.dorratra.introscope.agent.api.DataRecorderFactory.createLongAverageDataRecorder(metricName));
            if (normalizedType.equals("stringevent"))
                return new StringEvent(com.dorratra.introscope.agent.api.DataRecorderFactory.createStringEventDataRecorder(metricName));
            if (normalizedType.equals("timestamp"))
                return new Timestamp(com.dorratra.introscope.agent.api.DataRecorderFactory.createTimestampDataRecorder(metricName));
            if (normalizedType.equals("perintervalcounter"))
                return new PerIntervalCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createPerIntervalCounterDataRecorder(metricName));
            if (normalizedType.equals("deltacounter"))
                return new DeltaCounter(com.dorratra.introscope.agent.api.DataRecorderFactory.createDeltaCounterDataRecorder(metricName));
        }
        catch (com.dorratra.introscope.agent.api.IllegalMetricNameException e)
        {
            // This keeps the agent API exception as the cause, so callers handle only the
            // EPAgent's own IllegalMetricNameException.
            throw new IllegalMetricNameException(e.getMessage(), e);
        }
        // This is reached only when no branch matched. The message quotes the type as given, not
        // normalized, so a null type shows as "null".
        throw new IllegalMetricTypeException("Unknown metric type " + type + " of metric " + metricName);
    }

    /**
     * Each typed creator passes a fixed type name, so an unknown-type exception here would mean
     * the names and the branches above no longer agree. That case is turned into an unchecked
     * exception.
     */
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

    /**
     * For example, " 42 " gives 42, while "4.2" or "" throws IllegalValueException.
     */
    private static int parseInt(String value) throws IllegalValueException
    {
        try
        {
            // Catching RuntimeException also covers a null value, whose trim fails, so every bad
            // input surfaces as IllegalValueException.
            return Integer.parseInt(value.trim());
        }
        catch (RuntimeException e)
        {
            throw new IllegalValueException("Not an int value: " + value, e);
        }
    }

    /**
     * This follows the same rules as parseInt, with the range of a long. A value such as
     * "9999999999" fits here but fails in parseInt.
     */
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
    private abstract static class ARecorder<R extends com.dorratra.introscope.agent.api.DataRecorder> implements HttpDataRecorder
    {
        /**
         * Every call is forwarded to this recorder, so this wrapper keeps no metric state of its
         * own.
         */
        final R fRecorder;

        ARecorder(R recorder)
        {
            fRecorder = recorder;
        }

        public String getMetricName()
        {
            return fRecorder.getMetricName();
        }

        public void reinitialize()
        {
            fRecorder.reinitialize();
        }

        public boolean isRemoved()
        {
            return fRecorder.isRemoved();
        }

        public boolean isShutoff()
        {
            return fRecorder.isShutoff();
        }

        public void setShutoffState(boolean isShutOff)
        {
            fRecorder.setShutoffState(isShutOff);
        }

        /**
         * This also returns false when the wrapped recorder reports a null metric name.
         */
        public boolean hasBackingMetric()
        {
            try
            {
                return fRecorder.getMetricName() != null;
            }
            catch (RuntimeException e)
            {
                // a metric the clamp dropped has an accumulator without a metric
                return false;
            }
        }

        /**
         * For example, an IntCounter gives "IntCounter recorder of " followed by the wrapped
         * recorder's own text.
         */
        public String toString()
        {
            return getClass().getSimpleName() + " recorder of " + fRecorder;
        }
    }

    /**
     * A call of the agent API that may reject its value.
     */
    private interface IValueCall
    {
        void call() throws com.dorratra.introscope.agent.api.IllegalValueException;
    }

    /**
     * Makes the call, throwing the EPAgent's exception where the agent API rejects the value.
     */
    private static void record(IValueCall call) throws IllegalValueException
    {
        // The lambdas in the recorders below hand their agent calls to this method, so the checked
        // agent exception is translated in one place.
        try
        {
            call.call();
        }
        catch (com.dorratra.introscope.agent.api.IllegalValueException e)
        {
            throw new IllegalValueException(e.getMessage(), e);
        }
    }

    private static final class IntCounter extends ARecorder<com.dorratra.introscope.agent.api.IntCounterDataRecorder> implements IntCounterDataRecorder
    {
        IntCounter(com.dorratra.introscope.agent.api.IntCounterDataRecorder recorder)
        {
            super(recorder);
        }

        public void recordValue(String value) throws IllegalValueException
        {
            // The parsed text is passed to recordCurrentValue, not to add. A text value sets the
            // counter's current value rather than changing it by that amount.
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

    private static final class IntAverage extends ARecorder<com.dorratra.introscope.agent.api.IntAverageDataRecorder> implements IntAverageDataRecorder
    {
        IntAverage(com.dorratra.introscope.agent.api.IntAverageDataRecorder recorder)
        {
            super(recorder);
        }

        /**
         * Each text value becomes one data point of the average.
         */
        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordDataPoint(parseInt(value));
        }

        public void recordDataPoint(int value)
        {
            fRecorder.recordDataPoint(value);
        }
    }

    private static final class IntRate extends ARecorder<com.dorratra.introscope.agent.api.IntRateDataRecorder>
    {
        IntRate(com.dorratra.introscope.agent.api.IntRateDataRecorder recorder)
        {
            super(recorder);
        }

        public void recordValue(String value) throws IllegalValueException
        {
            // The value is parsed before the lambda so that malformed text fails with "Not an int
            // value" and the agent is never called. The result is a local, effectively final
            // variable, which the lambda can capture.
            int count = parseInt(value);
            record(() -> fRecorder.recordMultipleIncidents(count));
        }
    }

    private static final class LongCounter extends ARecorder<com.dorratra.introscope.agent.api.LongCounterDataRecorder>
    {
        LongCounter(com.dorratra.introscope.agent.api.LongCounterDataRecorder recorder)
        {
            super(recorder);
        }

        /**
         * The agent call here declares no IllegalValueException, so it needs no record wrapper,
         * unlike IntRate.
         */
        public void recordValue(String value) throws IllegalValueException
        {
            fRecorder.recordCurrentValue(parseLong(value));
        }
    }

    private static final class LongAverage extends ARecorder<com.dorratra.introscope.agent.api.LongAverageDataRecorder> implements LongAverageDataRecorder
    {
        LongAverage(com.dorratra.introscope.agent.api.LongAverageDataRecorder recorder)
        {
            super(recorder);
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

    private static final class StringEvent extends ARecorder<com.dorratra.introscope.agent.api.StringEventDataRecorder> implements StringEventDataRecorder
    {
        StringEvent(com.dorratra.introscope.agent.api.StringEventDataRecorder recorder)
        {
            super(recorder);
        }

        /**
         * The text is recorded exactly as received, with no parsing, so this method never throws
         * IllegalValueException.
         */
        public void recordValue(String value)
        {
            fRecorder.recordDataPoint(value);
        }

        public void recordDataPoint(String dataPoint)
        {
            fRecorder.recordDataPoint(dataPoint);
        }
    }

    private static final class Timestamp extends ARecorder<com.dorratra.introscope.agent.api.TimestampDataRecorder> implements TimestampDataRecorder
    {
        Timestamp(com.dorratra.introscope.agent.api.TimestampDataRecorder recorder)
        {
            super(recorder);
        }

        /**
         * A malformed number fails in parseLong. A well-formed number that the agent rejects fails
         * inside recordTimestamp, so both cases reach the caller as the same exception type.
         */
        public void recordValue(String value) throws IllegalValueException
        {
            recordTimestamp(parseLong(value));
        }

        public void recordTimestamp(long timestamp) throws IllegalValueException
        {
            // Unlike the text path, a direct caller passes a long and still receives the EPAgent's
            // exception when the agent rejects the timestamp.
            record(() -> fRecorder.recordTimestamp(timestamp));
        }
    }

    private static final class PerIntervalCounter extends ARecorder<com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder> implements PerIntervalCounterDataRecorder
    {
        PerIntervalCounter(com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder recorder)
        {
            super(recorder);
        }

        /**
         * The text gives the number of incidents for one call, for example "3" records three
         * incidents at once, as IntRate does.
         */
        public void recordValue(String value) throws IllegalValueException
        {
            int count = parseInt(value);
            record(() -> fRecorder.recordMultipleIncidents(count));
        }

        public void recordIncident()
        {
            fRecorder.recordIncident();
        }

        /**
         * Unlike recordValue, this passes the agent API's IllegalValueException through unchanged.
         */
        public void recordMultipleIncidents(int incidentCount) throws com.dorratra.introscope.agent.api.IllegalValueException
        {
            fRecorder.recordMultipleIncidents(incidentCount);
        }
    }

    private static final class DeltaCounter extends ARecorder<com.dorratra.introscope.agent.api.DeltaCounterDataRecorder>
    {
        DeltaCounter(com.dorratra.introscope.agent.api.DeltaCounterDataRecorder recorder)
        {
            super(recorder);
        }

        public void recordValue(String value) throws IllegalValueException
        {
            // The text is parsed as a long and recorded as a delta.
            fRecorder.recordDelta(parseLong(value));
        }
    }
}
