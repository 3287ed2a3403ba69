package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;
import com.dorratra.introscope.spec.metric.Metric;

/*
 * The interface for a class that a GraphTimeSeriesSubscriptionDataModelAdapter can talk to in order to get data from. In tightly coupled implementations,
 * the data producer may feed information directly to the adapter instead of asking for the data; this interface enables an implementer to have a stronger
 * conversation (polling, consuming, etc) with the adapter based on the implementation.
 */
public interface IGraphTimeSeriesDataProducer
{
    /**
     * Get a descriptive name of this data producer
     * @return the descriptive name of the data producer
     */
    public String getDataProducerName();
    
    /**
     * Subscribe for subscriptionDataModelAdapter to a list of data time series represented by the metrics passed in
     * @param metrics the metrics for the time series data desired
     */
    public void subscribeToTimeSeriesData(Metric[] metrics);
    
    /**
     * Unsubscribe to this list of metrics which we are no longer showing on the graph
     * @param metrics the metrics for the time series data to unsubscribe from for this adapter
     */
    public void unsubscribeFromTimeSeriesData(Metric[] metrics);
    
    /**
     * Tells the producer to call a particular method of the adapter when a new piece of information has been gathered
     */
    public void setHasAllDataListener(boolean enable);
    
    /**
     * (Optional) Fetches historical data for a particular number of time series for a time period of this type of time series data
     * The data returned may have already had filters applied for speedup
     * Null should be returned if this is not applicable
     * @param startTime start time, earliest, exclusive
     * @param endTime end time, latest, exclusive
     * @param adapter the adapter to get the current filtering state of, may be disregarded if unneeded
     * @return the list of data points in start/end time range, or null if not applicable
     */
    public AGraphTimeSeriesDataPoint[] getHistoricalTimeSeriesData(long startTime, long endTime, GraphTimeSeriesSubscriptionDataModelAdapter adapter);
    
    /**
     * (Optional) Fetches historical data for a particular number of time series for a time period of this type of time series data
     * The data returned may have already had filters applied for speedup
     * Null should be returned if this is not applicable
     * @param startTime start time, earliest, exclusive
     * @param endTime end time, latest, exclusive
     * @param filters the filters to filter the data by
     * @param adapter - the model adapter to get the filter settings / current data or to not bother if unneeded
     * @return the list of data points in start/end time range, or null if not applicable
     */
    public AGraphTimeSeriesDataPoint[] getHistoricalTimeSeriesData(long startTime, long endTime, GraphTimeSeriesFilterContainer filters, GraphTimeSeriesSubscriptionDataModelAdapter adapter);
    
    /**
     * Because there may be a long time between getting historical and when the data takes place of now vs now being literally now,
     * we're gonna use a filters as a sort of memory cushion to make sure if data has come in completely append to our memory data
     * iff it's passed filters. If it's historical and filters pass, we'll get it, and if we don't get it, that's OK.
     * As long as we've failed filters, we can ignore it, as it will not exist in history.
     */
    public IGraphTimeSeriesFilterParameter[] getFilterParameters();
}
