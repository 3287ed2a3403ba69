/*
 * Immutable lookup key that pairs a metric with a frequency. Equality compares both parts, and the
 * hash is computed once at construction. getSubscriptionKey builds a new object on every call, so
 * keys must be compared with equals, not ==.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;

/** SubscriptionKey encodes a subscription's key, for purposes of lookup */

public final class SubscriptionKey
{
    // sole point of instantiation
    public static SubscriptionKey getSubscriptionKey(Metric metric, Frequency freq)
    {
        return new SubscriptionKey(metric, freq);
    }

    private final Metric fMetric;

    private final Frequency fFrequency;

    /**
     * Cached because both fields are final. It stays valid only while the Metric and Frequency
     * hashes do not change while the key sits in a hash map.
     */
    private final int fHashCode;

    private SubscriptionKey(Metric metric, Frequency freq)
    {
        fMetric = metric;
        fFrequency = freq;
        fHashCode = computeHashCode();
    }

    public Metric getMetric()
    {
        return fMetric;
    }

    public Frequency getFrequency()
    {
        return fFrequency;
    }

    public boolean equals(Object o)
    {
        // Compares exact classes; because the class is final, only another SubscriptionKey can
        // pass.
        if (o.getClass() != SubscriptionKey.class)
        {
            return false;
        }
        else
        {
            SubscriptionKey sk = (SubscriptionKey)o;
            if (!sk.fMetric.equals(fMetric) || !sk.fFrequency.equals(fFrequency))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    public int hashCode()
    {
        return fHashCode;
    }

    /**
     * result = 37 * (37 * 17 + metricHash) + frequencyHash, that is 23273 + 37 * metricHash +
     * frequencyHash, with int overflow wrapping silently.
     */
    private int computeHashCode()
    {
        int result = 17;
        result = 37 * result + fMetric.hashCode();
        result = 37 * result + fFrequency.hashCode();
        return result;
    }
}
