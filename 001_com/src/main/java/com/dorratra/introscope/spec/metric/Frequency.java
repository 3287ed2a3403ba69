package com.dorratra.introscope.spec.metric;

import java.io.Serializable;

/**
 * The period at which a metric's data is reported or asked for. The system's quantum is 15
 * seconds: the default frequencies of the agent and the server are one quantum.
 */
public final class Frequency implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** the quantum of the system, in milliseconds */
    private static final long kQuantumInMillis = 15000L;

    public static final Frequency kDefaultSystemFrequency = new Frequency(kQuantumInMillis);

    public static final Frequency kDefaultAgentFrequency = new Frequency(kQuantumInMillis);

    private final long fPeriodInMillis;

    private Frequency(long periodInMillis)
    {
        fPeriodInMillis = periodInMillis;
    }

    public static Frequency getFrequencyInSeconds(long periodInSeconds)
    {
        return getFrequencyInMillis(periodInSeconds * 1000L);
    }

    public static Frequency getFrequencyInMillis(long periodInMillis)
    {
        if (periodInMillis == kQuantumInMillis)
        {
            return kDefaultSystemFrequency;
        }
        return new Frequency(periodInMillis);
    }

    /**
     * The frequency that splits the time range into at most the given number of data points:
     * the range divided by the count, rounded up to whole quanta, at least one quantum.
     */
    public static Frequency computeFrequencyForTimeRange(long startTime, long endTime, int dataPointCount)
    {
        long range = Math.abs(endTime - startTime);
        long period = dataPointCount > 0 ? (range + dataPointCount - 1) / dataPointCount : range;
        long quanta = Math.max(1, (period + kQuantumInMillis - 1) / kQuantumInMillis);
        return getFrequencyInMillis(quanta * kQuantumInMillis);
    }

    public int getPeriodInSeconds()
    {
        return (int) (fPeriodInMillis / 1000L);
    }

    public long getPeriodInMilliseconds()
    {
        return fPeriodInMillis;
    }

    public boolean equals(Object other)
    {
        return other instanceof Frequency && ((Frequency) other).fPeriodInMillis == fPeriodInMillis;
    }

    public int hashCode()
    {
        return (int) (fPeriodInMillis ^ (fPeriodInMillis >>> 32));
    }

    public String toString()
    {
        return fPeriodInMillis + "ms"; //$NON-NLS-1$
    }
}
