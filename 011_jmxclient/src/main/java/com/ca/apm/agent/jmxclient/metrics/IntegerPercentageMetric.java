/*
 * Feeds a polled numeric value into an integer percentage accumulator, repeating the same value
 * every 7.5 seconds across the polling interval so the accumulator receives evenly spaced points.
 * The constructor checks the JMX metric clamp and obtains an accumulator only while the clamp is
 * not hit. Otherwise acc stays null, and update and close do nothing. close gives the clamp slot
 * back and removes the accumulator, and equality rests on the accumulator alone.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.ca.apm.agent.jmxclient.api.TaskExecutor;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;

import java.util.concurrent.TimeUnit;

public class IntegerPercentageMetric<T extends Number> implements MetricValueListener<T> {

    final IIntegerAverageDataAccumulator acc;
    final TaskExecutor executor;
    final int runCount;

    public IntegerPercentageMetric(String metricName, TaskExecutor executor, long pollingIntervaInMs) {
        JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());

        if (!clamp.isClampHit()) {
            JmxClamp.getInstance(Configuration.getAgent()).incrementMetricCounter();
            acc = Configuration.getAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(metricName);
        } else {
            clamp.printClampWarning();
            acc = null;
        }

        this.executor = executor;

        // number of data points recorded per polling interval, one every 7.5 seconds
        this.runCount = (int) pollingIntervaInMs / (int) 7500;
    }

    @Override
    public void update(final T value) {
        if (acc != null) {
            // Non-integer values are truncated by intValue, so 42.9 is recorded as 42.
            final int intValue = value.intValue();

            //the initial call, do it at 0 seconds
            acc.IIntegerAggregatingDataAccumulator_recordDataPoint(intValue);


            //now continue on with the clones, or basically just add small delays until the full interval hits
            int delay = 7500; // 7.5 second delay per loop
            // Schedules runCount - 1 repeats at 7500, 15000, ... ms; with runCount 4 the points
            // land at 0, 7.5, 15 and 22.5 seconds, and with runCount 0 or 1 only the immediate
            // point is recorded.
            for (int i = this.runCount - 1; i > 0; i --) {
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        acc.IIntegerAggregatingDataAccumulator_recordDataPoint(intValue);
                    }
                }, delay, TimeUnit.MILLISECONDS);

                delay += 7500; // 7.5 second delay per loop
            }
        }
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Number;
    }

    @Override
    public void close() {
        if (acc != null) {
            JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
            Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
        }
    }

    @Override
    public int hashCode() {
        // Instances without an accumulator all hash to 0, and equals treats them as equal.
        return (acc == null) ? 0 : acc.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        IntegerPercentageMetric<?> other = (IntegerPercentageMetric<?>) obj;
        if (acc == null) {
            if (other.acc != null) {
                return false;
            }
        } else if (!acc.equals(other.acc)) {
            return false;
        }

        return true;
    }

}
