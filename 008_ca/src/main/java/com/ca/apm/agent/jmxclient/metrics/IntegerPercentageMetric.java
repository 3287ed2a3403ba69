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
        //Check to see if we are not clamped
        if (!clamp.isClampHit()) {
            //We are registering a new metric so well first increment our running metric counter
            JmxClamp.getInstance(Configuration.getAgent()).incrementMetricCounter();
            //We are not clamped so let's secure the accumulator
            acc = Configuration.getAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(metricName);

        } else {
            //We are clamped so we print out a warning and set the accumulator to null
            clamp.printClampWarning();
            acc = null;
        }

        this.executor = executor;
        // Integer division by the 7.5 s report period. For example, 30000 ms gives 4 and 10000 ms
        // gives 1, while anything below 7500 ms gives 0.
        this.runCount = (int)pollingIntervaInMs / 7500; //accumulators report every 7.5 seconds
    }

    @Override
    public void update(T value) {
        //If the accumulator is null don't set anything
        if (acc != null) {
            final int intValue = value.intValue();
            //Record the value for the current 7.5 seconds (the interval of time that the accumulator reports)
            acc.IIntegerAggregatingDataAccumulator_recordDataPoint(intValue);

            int period = 7500;

            //repeat the value for the remaining report periods of the polling interval
            int count = runCount - 1;
            while (count-- > 0) {
                // Each scheduled task captures acc and this update's value, so a later update does
                // not alter points already scheduled.
                executor.schedule(new Runnable() {

                    @Override
                    public void run() {
                        acc.IIntegerAggregatingDataAccumulator_recordDataPoint(intValue);

                    }
                }, period, TimeUnit.MILLISECONDS);

                period += 7500;
            }

        }
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Number;
    }

    @Override
    public void close() {
        //If the acc is not null we close
        if (acc != null) {
            JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
            Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash depend only on the accumulator, so all clamped instances are equal to
        // each other.
        return (acc == null) ? 0 : acc.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IntegerPercentageMetric<?> other = (IntegerPercentageMetric<?>) obj;
        if (acc == null) {
            if (other.acc != null)
                return false;
        } else if (!acc.equals(other.acc))
            return false;
        return true;
    }
}
