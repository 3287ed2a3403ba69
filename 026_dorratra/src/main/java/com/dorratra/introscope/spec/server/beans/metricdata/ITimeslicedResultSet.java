package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;

import java.util.Iterator;

/**
 * The ITimeslicedResultSet Interface is a report format data structure that
 * provides a facility for normalizing time sliced data.  A ITimeslicedResultSet instance
 * represents a set of data, sharing the same timeslices, for multiple metric types.
 */
public interface ITimeslicedResultSet extends Iterable<MetricData> {
	
	public interface IMetricProcessor {
		public void processMetric(MetricData metricData) throws IncompatibleTypesException;
	}
	
    /**
     * Return the metric data timestamp of the first timeslice in this
     * Report Format Data Time Series.
     *
     * @return long timestamp in ms of first timeslice
     */
    public long getStartTime();

    /**
     * Return the timestamp of the last timeslice in this Report Format
     * Data Time Series.
     *
     * @return long timestamp in ms of last timeslice
     */
    public long getStopTime();
    
    /**
     * Returns the frequency.
     * 
     * @return the frequency
     */
    public Frequency getPeriod();

    /**
     * Perform a lookup and return the value for the supplied metric.
     *
     * @param metric the metric name to use in the lookup operation.
     *
     * @return IMetricDataValue the value for the metric.
     */
    public IMetricDataValue getValue(Metric metric);

    /**
     * Number of metric values in this instance.
     *
     * @return int the number of metric data entries
     */
    public int getCount();
    /**
     * Gets the total count of matched metric data entries, prior to capping the results.
     * 
     * @return the count of matched entries
     */
    public int getTotalMatchedCount();
    
    /**
     * Gets the clamped count.  Clamped count is the number of data entries actually
     * returned in the result set. 
     * This may be less than what was matched.
     * 
     * @return the clamped count.
     */
    public int getClampedCount();
    
    /**
     * Tests whether the result set has been clamped.
     * 
     * @return true if the result set has been clamped.
     */
    public boolean isClamped();

    /**
     * Return an array of MetricData objects that contain the tick or average data per
     * timeslice.  Typically you should use iterator to traverse the contents.
     * This method is provided for use cases where the result needs to be
     * mutable or readily iterated over in subsequent iterations.
     *
     * @return MetricData[] timeslices of all present metrics.
     */
    public MetricData[] toArray();
    
    /**
     * Process a result set metric by metric.
     * Process the result set via a predefined processing interface.
     * This iterates over the metrics, providing the metric name
     * for the metric value that has been aggregated over the
     * entire result set. Users of this should compute their own more
     * specific metric data.  This iterator will accumulate the results
     * as specified by the user and process accordingly.
     * The user supplied MetricProcessor object may use the metrics to filter
     * results or perform experiemntal calculations or diagnostic tasks
     * like find a max value.  MetricData for specific timeslices are not returned in this
     * method.  Only the aggregated data for the metric over the interval are returned.
     * 
     * @param processor
     * @throws IncompatibleTypesException
     */
    public void processMetrics(IMetricProcessor processor) throws IncompatibleTypesException;
    
    public Iterator<MetricData> getMetricDataIterator();

    /**
     * Get the metrics in this report format.  The metrics are a parallel
     * array to the timeseries data.  Timeseries data at zoneIndex i
     * will reference the metric at getMetricNames()[i] metric.
     * @return Metric[] array of metric names tracked by this report format.
     */
    public Metric[] getMetricNames();
    
    public TimeMarker getTimeMarker();


}
