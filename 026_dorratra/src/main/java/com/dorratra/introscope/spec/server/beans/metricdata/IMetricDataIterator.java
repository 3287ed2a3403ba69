/*
 * Declares a visitor that takes data points one at a time as status, timestamp, value, min, max,
 * sum and occurrences, followed by an end signal.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

public interface IMetricDataIterator {
    public void acceptData(int status,
                           long timestamp,
                           long val,
                           long min,
                           long max,
                           long sum,
                           long occurrences);

    void endData();

}
