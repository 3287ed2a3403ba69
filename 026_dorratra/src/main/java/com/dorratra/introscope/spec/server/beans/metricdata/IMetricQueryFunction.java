package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.MetricData;

/**
 * Declares a function that turns one timesliced result set into an array of MetricData.
 */
public interface IMetricQueryFunction {
    public MetricData[] handleData(ITimeslicedResultSet mdData);
}
