/*
 * Records how much a monotonic counter grows between successive readings. The object starts with a
 * placeholder delegate that only keeps the first reading. That reading swaps in a RateImpl seeded
 * with it, so the first sample records nothing and each later one records the difference from the
 * one before. When the clamp was already hit, no accumulator exists and readings are dropped.
 * close releases the clamp slot and the accumulator through whichever delegate is current.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * 'Rate' type metric<br>
 * It's based on calculating of delta of all adjacent recordings
 *
 */
public class RateMetric<T extends Number>
    implements MetricValueListener<T>
{
    
    final ILongIntervalCounterDataAccumulator acc;
    /**
     * Volatile because the placeholder replaces it from inside update. Every public method
     * forwards to whatever it holds at that moment.
     */
    private volatile MetricValueListener<T> delegate;
    
    public RateMetric(String metricName)
    {
        delegate = (MetricValueListener<T>) new DummyListener<T>(metricName);
        // The clamp counter is raised only when an accumulator is actually obtained;
        // close lowers it again.
        JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
        if (!clamp.isClampHit())
        {
            clamp.incrementMetricCounter();
            acc = Configuration.getAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(metricName);
        }
        else
        {
            clamp.printClampWarning();
            acc = null;
        }
    }

    @Override
    public void update(T value)
    {
        delegate.update(value);
    }

    @Override
    public boolean validate(Object value)
    {
        return delegate.validate(value);
    }

    @Override
    public void close()
    {
        delegate.close();
    }
    
    /**
     * Based only on the accumulator, so two instances whose accumulators are both null are equal
     * and both hash to 0.
     */
    @Override
    public int hashCode()
    {
        return (acc == null) ? 0 : acc.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RateMetric<?> other = (RateMetric<?>) obj;
        if (acc == null)
        {
            if (other.acc != null)
                return false;
        }
        else if (!acc.equals(other.acc))
            return false;
        return true;
    }

    /**
     * Returns -1 until the first reading has arrived, because the placeholder is not a RateImpl.
     */
    long getRecordedValue()
    {
        if (delegate instanceof RateImpl<?>) {
            return ((RateImpl<?>)delegate).getRecordedValue();
        }
        return -1;
    }

    /**
     * Dummy implementation of the rate metric
     *
     */
    private class DummyListener<T1 extends Number>
        implements MetricValueListener<T1>
    {
        
        final String metricName;
        public DummyListener(String metricName)
        {
            this.metricName = metricName;
        }

        @Override
        public void update(T1 value)
        {
            // This is an inner class, so the assignment writes the outer delegate field. The
            // reading becomes the baseline and is not recorded.
            delegate = (MetricValueListener<T>) new RateImpl<T1>(value.longValue());
        }

        @Override
        public boolean validate(Object value)
        {
            return value instanceof Number;
        }

        @Override
        public void close()
        {
            // Releases what the constructor obtained when no update has arrived yet.
            if (acc != null)
            {
                JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
                Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
            }
        }
    }
    
    /**
     * Implementation of the rate metric
     *
     */
    private class RateImpl<T2 extends Number>
        implements MetricValueListener<T2>
    {
        /**
         * Last reading seen. It is volatile so that a reading on another thread sees the newest
         * baseline.
         */
        private volatile long oldValue = 0;

        public RateImpl(long oldValue)
        {
            this.oldValue = oldValue;
        }
        
        @Override
        public void update(T2 value)
        {
            if (acc != null)
            {
                long v = value.longValue();
                // Example: readings 10, 15, 12, 20 record 5, then nothing (12 is below 15), then
                // 8. The baseline moves to the new reading in every case.
                if (v >= oldValue) {
                    acc.ILongAggregatingDataAccumulator_recordDataPoint(v - oldValue);
                }
                oldValue = v;
            }
        }

        @Override
        public boolean validate(Object value)
        {
            return value instanceof Number;
        }

        @Override
        public void close()
        {
            if (acc != null)
            {
                JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
                Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
            }
        }
        
        long getRecordedValue()
        {
            if (acc != null) {
                // Harvests the gatherer at the current time and truncates the first value to a
                // long.
                final double d = acc.IDataAccumulator_getGatherer().IGatherer_harvest(System.currentTimeMillis())[0].getValueAsDouble(0);
                return (long) d;
            }
            return -1;
        }
    }
    
}
