package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * This class is the adapter between the data from one or more producers and the graphing mechanism. 
 * It maintains data queues for space and speedy storage of the data and as a tracker for what producer 
 * to notify if a data producer's data is no longer needed. The queues are ordered as they are added for 
 * a combination of producer and metric.
 */
public class GraphTimeSeriesSubscriptionDataModelAdapter
{
    /**
     * Notified of series adds, moves and removes by index; null means nobody is notified.
     */
    private IGraphTimeSeriesDataConsumer fConsumer;
    private Metric[] fMetrics;
    /**
     * Maps each producer to a HashMap from metric identifier to that series' queue; every queue
     * here also sits in fMetricsList.
     */
    private HashMap fMetricsMap;
    /**
     * The same queues in series-index order; positions here are the indices passed to the consumer
     * and to every index-based getter.
     */
    private ArrayList fMetricsList;
    /**
     * Points held back because their time lies past fLatestTime; they are replayed on the next
     * prune.
     */
    private ArrayList fUnaddedData;
    private GraphTimeSeriesFilterContainer fFilters;
    private boolean fIsTorndown;
    /**
     * End of the visible window in milliseconds; no incoming point is newer than this without
     * being held back.
     */
    private long fLatestTime;
    
    /**
     * @param consumer the consumer of the data, notified when data added or removed
     */
    public GraphTimeSeriesSubscriptionDataModelAdapter(IGraphTimeSeriesDataConsumer consumer)
    {
        fConsumer = consumer;
        fMetricsMap = new HashMap();
        fMetricsList = new ArrayList();
        fUnaddedData = new ArrayList();
        fMetrics = new Metric[0];
        fFilters = new GraphTimeSeriesFilterContainer();
        fIsTorndown = false;
        // Long.MAX_VALUE holds nothing back until a prune sets a real end.
        fLatestTime = Long.MAX_VALUE;
    }
    
    public GraphTimeSeriesSubscriptionDataModelAdapter(IGraphTimeSeriesDataConsumer consumer, GraphTimeSeriesFilterContainer filters)
    {
        this(consumer);
        fFilters = filters;
        
        // Metrics come from the filter only under default options; otherwise they stay the empty
        // array set by this(consumer).
        if (fFilters.isUsingDefaultOptions())
            fMetrics = fFilters.getMetricFilter();
    }
    
    /**
     * Forces the teardown of all data references and consumer references to set up for garbage collection/
     */
    public synchronized void teardown()
    {
        // false so the consumer is not told of each removal; the consumer is dropped right after.
        this.removeAllData(false);
        fConsumer = null;
        
        // Set last; every getter then answers empty, zero or null, and adds are ignored.
        fIsTorndown = true;
    }
    
    /*
     * Whether this model has been torn down since we don't for sure have control over the time data keeps coming in and we 
     * want to disconnect when we know for sure it's gone.
     */
    public synchronized boolean isTorndown()
    {
        return fIsTorndown;
    }
    
    /**
     * @param consumer the consumer of the data, notified when data added or removed
     */
    public void setConsumer(IGraphTimeSeriesDataConsumer consumer)
    {
        fConsumer = consumer;
    }
    
    /**
     * 
     * @return the consumer of the data, may be null
     */
    public IGraphTimeSeriesDataConsumer getConsumer()
    {
        return fConsumer;
    }
    
    /**
     * @return the metrics (for lazy subscribers)
     */
    public Metric[] getMetrics()
    {
        return fMetrics;
    }
    
    /**
     * @return true if the metrics value on this is the filter value, false otherwise
     */
    public boolean isUsingDefaultFilterOptions()
    {
        return fFilters.isUsingDefaultOptions();
    }
        
    public GraphTimeSeriesFilterContainer getFilters()
    {
        return fFilters;
    }
    
    public void setFilters(GraphTimeSeriesFilterContainer filters)
    {
        fFilters = filters;
        
        // Leaving default options resets the metrics to empty rather than keeping the previous
        // filter's list.
        if (fFilters.isUsingDefaultOptions())
            fMetrics = fFilters.getMetricFilter();
        else
            fMetrics = new Metric[0];
    }
    
    /**
     * Adds a data point to be graphed. Data points later than the current end time are held back
     * until the next prune moves the end time.
     * @param producer the producer of the data
     * @param dataPoint the data point to add
     * @param needsToBeFiltered whether the producer's filters should be applied to the data point
     */
    public void addDataPoint(IGraphTimeSeriesDataProducer producer, AGraphTimeSeriesDataPoint dataPoint, boolean needsToBeFiltered)
    {
        boolean wasAddition = false;
        synchronized (this)
        {
            // isTorndown is synchronized on this same object, so the nested lock is reentrant.
            if (isTorndown()) return; //don't care if we're torn down
            
            long timestamp = dataPoint.getDataPointTime();
            // Both values are milliseconds. A held point keeps its producer and filter flag and is
            // retried by pruneAllSeries.
            if (timestamp > fLatestTime)
            {
                //we cannot add this data point yet, it happened later than we can see
                //this can happen if you're looking at historical data
                fUnaddedData.add(new UnaddedDataContainer(dataPoint, producer, needsToBeFiltered));
                return;
            }
             
            //order cheapest to most expensive
            if (!fFilters.isListeningToAllProducers() && !fFilters.isListeningToProducer(producer))
            {
                //if it's not listening to the producer, don't process it
                //this would not be the case if we were using default options but if we're not using defaults, subscribers may have selected to listen to no producers
                return;
            }
            
            Object metricIdentifier = dataPoint.getMetricIdentifier();
            String metricString = dataPoint.getMetricString();
            // Lookup relies on the producer's equals and hashCode; a producer equal to a known one
            // shares its series.
            Object producerObj = fMetricsMap.get(producer);
            if (producerObj != null)
            {
                //we want to check metrics first because that's probably less changable than filter parameters
                HashMap producerMap = (HashMap)producerObj;
                Object queueObj = producerMap.get(metricIdentifier);
                if (queueObj != null)
                {
                    // Every filter of the producer must pass; the first failing one drops the
                    // point silently.
                    if (needsToBeFiltered)
                    {
                        //we've subscribed to this producer before and this metric
                        if (fFilters.hasFiltersForProducer(producer))
                        {
                            //test it passes whatever filters objects are immutable for our filtering use
                            IGraphTimeSeriesFilterParameter[] filterParameters = fFilters.getFiltersForProducer(producer);
                            for (int x = 0; x < filterParameters.length; x++)
                            {
                                if (!filterParameters[x].passesFilter(dataPoint))
                                {
                                    return;
                                }
                            }
                            //odd case for not using filters but the producer has one
                            //because of this we may need to handle it modally
                            GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)queueObj;
                            queue.offer(dataPoint);
                        }
                        else
                        {
                            //normal case
                            //we don't filter by this parameter, so we can just add it
                            GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)queueObj;
                            queue.offer(dataPoint);
                        } 
    
                        //there isn't a case where we'd end up after here
                        //if there were other filters it made it through those, if it doesn't have this one to filter by then we've added it, if it was rejected we've returned way up above
                    }
                    else
                    {
                        //no need to filter
                        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)queueObj;
                        // An existing series only grows, so wasAddition stays false and the
                        // consumer is not told.
                        queue.offer(dataPoint);
                        //no need to set wasAddition here, since it's not the initial one
                    }
                }
                else
                {
                    //we haven't seen this metric before, but we have used this producer
                    if (needsToBeFiltered && fFilters.hasFiltersForProducer(producer))
                    {
                        //test it passes whatever filters objects are immutable for our filtering use
                        IGraphTimeSeriesFilterParameter[] filterParameters = fFilters.getFiltersForProducer(producer);
                        for (int x = 0; x < filterParameters.length; x++)
                        {
                            if (!filterParameters[x].passesFilter(dataPoint))
                            {
                                return;
                            }
                        }
                    }
                    // A new queue is appended, so its series index is the current size minus one.
                    GraphTimeSeriesDataQueue queue = new GraphTimeSeriesDataQueue(metricIdentifier, metricString, producer);
                    producerMap.put(metricIdentifier, queue);
                    fMetricsList.add(queue);
                    queue.offer(dataPoint);
                    
                    wasAddition = true;
                }
            }
            else
            {
                //we haven't even seen this producer
                if (needsToBeFiltered && fFilters.hasFiltersForProducer(producer))
                {
                    //test it passes whatever filters objects are immutable for our filtering use
                    IGraphTimeSeriesFilterParameter[] filterParameters = fFilters.getFiltersForProducer(producer);
                    for (int x = 0; x < filterParameters.length; x++)
                    {
                        if (!filterParameters[x].passesFilter(dataPoint))
                        {
                            return;
                        }
                    }
                }
                // First point from this producer: the inner map is created with this single
                // series.
                GraphTimeSeriesDataQueue queue = new GraphTimeSeriesDataQueue(metricIdentifier, metricString, producer);
                HashMap queueMap = new HashMap();
                queueMap.put(metricIdentifier, queue);
                fMetricsMap.put(producer, queueMap);
                fMetricsList.add(queue);
                queue.offer(dataPoint);
                
                wasAddition = true;
            }
        }
        // The add is reported outside the block. When reached through pruneAllSeries the lock is
        // still held by the caller.
        if (wasAddition)
        {
            if (fConsumer != null)
                fConsumer.handleSeriesAdd(this.getNumSeries()-1);
        }
    }
    
    /**
     * Adds a group of data points to be graphed, delegates to worker method, filtering each of them.
     * @see #addDataPoint(IGraphTimeSeriesDataProducer, AGraphTimeSeriesDataPoint, boolean)
     * @param producer the producer of the data
     * @param dataPoints the data points to add
     */
    public void addDataPoints(IGraphTimeSeriesDataProducer producer, AGraphTimeSeriesDataPoint[] dataPoints)
    {
        // Only a quick exit; addDataPoint checks again under the lock for each point.
        if (isTorndown()) return; //don't care because we're torn down
        
        //this may be overly slow
        for (int x = 0; x < dataPoints.length; x++)
        {
            // This overload always filters; use the three-argument one for already filtered
            // historical data.
            this.addDataPoint(producer, dataPoints[x], true);
        }
    }
    
    /**
     * Adds a group of data points to be graphed, delegates to worker method. 
     * 
     * If we are adding data points because we want to see historical data (for example, after subscribing to data we get the data from the data producer)
     * needsToBeFiltered should be set to false, otherwise the data will be double filtered
     * 
     * @see #addDataPoint(IGraphTimeSeriesDataProducer, AGraphTimeSeriesDataPoint, boolean)
     * @param producer the producer of the data
     * @param dataPoints the data points to add
     * @param needsToBeFiltered whether or not we should generically filter data
     */
    public void addDataPoints(IGraphTimeSeriesDataProducer producer, AGraphTimeSeriesDataPoint[] dataPoints, boolean needsToBeFiltered)
    {
        if (isTorndown()) return; //don't care if we're torn down
        
        //this may be overly slow
        for (int x = 0; x < dataPoints.length; x++)
        {
            this.addDataPoint(producer, dataPoints[x], needsToBeFiltered);
        }
    }
    
    /**
     * @return the number of series this adapter owns
     */
    public int getNumSeries()
    {
        // Once torn down, the size is 0, which makes every index check below fail.
        if (isTorndown()) return 0; //if something asks us we have no data
        
        return fMetricsList.size();
    }
    
    /**
     * @param index the index of the series
     * @return the metric ID for that series
     */
    public Object getMetricIdentifierForSeries(int index)
    {
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return null;
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        return queue.getMetricIdentifier();
    }
    
    /**
     * 
     * @param index the index of the series
     * @return the metric string for that series
     */
    public String getMetricStringForSeries(int index)
    {
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return null;

        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        return queue.getMetricString();
    }
    
    public boolean hasTimeSeriesData(int index)
    {
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return false;
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        return !queue.isEmpty();
    }
    
    /**
     * Get the last date (time stamp) for the series we are looking at that is not later than the given time
     * @param index the series we're looking at
     * @param lastTimestampInSeconds the latest time to consider (in seconds)
     * @return the date
     */
    public Date getLastDateForSeries(int index, long lastTimestampInSeconds)
    {
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return null;
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        if (queue.isEmpty()) return null;
        
        AGraphTimeSeriesDataPoint[] dataPoints = queue.toArray();
        // Seconds to milliseconds, e.g. 1200 s becomes 1,200,000 ms.
        long lastTimestamp = lastTimestampInSeconds * 1000;
        //since we have no way of "coming down" we'll start at the top of the list, work down and return the first one
        //that falls into boundaries
        for (int x = dataPoints.length - 1; x >= 0; x--)
        {
            if (dataPoints[x].getDataPointTime() <= lastTimestamp)
            {
                //this one is fine to look at, return it
                return new Date(dataPoints[x].getDataPointTime());
            }
        }
        //if we got here we apparently have no data points in bounds
        return null;
    }
    
    /**
     * Get the times of all data points of a series; for large data sets use getSeriesValues(int, long, long)
     * @param index the metric to get the values for
     * @return the times (in seconds) of the data points
     */
    public double[] getSeriesValues(int index)
    {
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return new double[0];
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        if (queue.isEmpty()) return new double[0];
        
        AGraphTimeSeriesDataPoint[] dataPoints = queue.toArray(); //get these so we don't have to worry about concurrent mods
        double[] returnArray = new double[dataPoints.length];
        for (int x = 0; x < returnArray.length; x++)
        {
            // Integer division happens before the double conversion, so 1999 ms gives 1.0, not
            // 1.999.
            returnArray[x] = dataPoints[x].getDataPointTime()/1000;
        }
        
        return returnArray;
    }
    
    /**
     * Get X values based on particular start and end times so as to reduce the amount we look at/have to copy.
     * Points earlier than the start time are removed from the series.
     * 
     * @param index the series we want
     * @param startInSeconds the start time we want points from, inclusive (in seconds)
     * @param endInSeconds the end time we want points up to, inclusive (in seconds)
     * @return the arrays of X values for the data points in seconds
     */
    public double[] getSeriesValues(int index, long startInSeconds, long endInSeconds)
    {
        // Unlike the one-argument overload, this one removes points older than the start from the
        // series.
        if (isTorndown() || (index < 0 || index >= this.getNumSeries())) return new double[0]; //nothing should be asking us if we're torn down, but we can't be certain
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
        if (queue.isEmpty()) return new double[0];
        
        long start = startInSeconds * 1000;
        long end = endInSeconds * 1000;

        boolean caughtUp = false;
        // Removal stops at the first point at or after the start; anything older behind it stays.
        while (!caughtUp && !queue.isEmpty())//concern with concurrency, but it seems a small enough in-use window that I'll leave it
        {
            AGraphTimeSeriesDataPoint dataPoint = queue.peek();
            long timestamp = dataPoint.getDataPointTime();
            if (timestamp < start)
            {
                queue.remove();
            }
            else
            {
                caughtUp = true;
            }
        }
        
        if (queue.isEmpty()) return new double[0];
        
        AGraphTimeSeriesDataPoint[] dataPoints = queue.toArray();
        // Only trailing points after the end are cut. E.g. times 10, 20, 30 s with end 25 s give
        // cutOff 1 and [10.0, 20.0].
        int cutOff = dataPoints.length - 1;
        //what we really want is a smart binary search to get the chop value, but I think I'll copy anyways
        boolean goOn = true;
        while (goOn && cutOff >= 0)
        {
            AGraphTimeSeriesDataPoint dataPoint = dataPoints[cutOff];
            long timestamp = dataPoint.getDataPointTime();
            if (timestamp > end)
            {
                //points after the end time are left out
                cutOff--;
            }
            else
            {
                //if we were truly concerned about efficiency, we'd include the note about being within the end time
                //here, so that we didn't waste time searching for it later
                goOn = false;
            }
        }
        
        //convert the kept timestamps to seconds
        double[] returnArray = new double[cutOff+1];//+1 because of indexing of last item (index is offset, not value)
        // cutOff is -1 when every point is after the end, giving an empty array.
        for (int x = 0; x < cutOff+1; x++)
        {
            returnArray[x] = dataPoints[x].getDataPointTime()/1000;
        }
        return returnArray;
    }
    
    /**
     * Prunes the series to all of it's data points who's end values occurr later than the passed in time
     * @param startInSeconds start time to prune points before
     */
    public synchronized void pruneAllSeries(long startInSeconds)
    {
        // Long.MAX_VALUE as end means no incoming point is held back afterwards.
        this.pruneAllSeries(startInSeconds, Long.MAX_VALUE);
    }
    
    /**
     * Prunes the series to all of it's data points who's end values occurr later than the passed in start time,
     * and holds back incoming points later than the end time until a later prune
     * @param startInSeconds start time to prune points before; points at the start time are kept
     * @param endInSeconds end time after which incoming points are held back
     */
    public synchronized void pruneAllSeries(long startInSeconds, long endInSeconds)
    {
        if (isTorndown()) return; //don't care if we're torn down, nothing to run
        
        long start = startInSeconds * 1000;
        //avoid overflow for an open end such as Long.MAX_VALUE
        long end = endInSeconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : endInSeconds * 1000;
        
        // Set before replaying held points so they are tested against the new end.
        fLatestTime = end;
        
        //now might be the time to copy over data -- know that the rest of the data will follow pretty soon anyway
        UnaddedDataContainer[] unaddedData = (UnaddedDataContainer[])fUnaddedData.toArray(new UnaddedDataContainer[fUnaddedData.size()]);
        // Cleared before replaying: points still past the end are added back to the list during
        // the loop and must not be lost.
        fUnaddedData.clear();
        for (int x = 0; x < unaddedData.length; x++)
        {
            // Replayed with the original filter flag, so filtering happens exactly as on the first
            // attempt.
            this.addDataPoint(unaddedData[x].fProducer, unaddedData[x].fDataPoint, unaddedData[x].fNeedsToBeFiltered);
        }
        
        //zip through and if there would be a metric line left and/or some draws, drop these data points
        //we'll nuke out a metric series when we're done as well
        
        int numSeries = this.getNumSeries();
        if (numSeries == 0) return;
        
        // Size is re-read each pass because removals shrink the list.
        for (int index = 0; index < this.getNumSeries(); index++)//instead of iterating over the list, which we'll edit, we iterate over the size and if we have nothing, we remove, we also compare every time
        {
            GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(index);
            
            boolean caughtUp = false;
            while (!caughtUp && !queue.isEmpty())//concern with concurrency, but it seems a small enough in-use window that I'll leave it
            {
                AGraphTimeSeriesDataPoint dataPoint = queue.peek();
                long timestamp = dataPoint.getDataPointTime();
                if (timestamp < start)
                {
                    queue.remove();
                }
                else
                {
                    caughtUp = true;
                }
            }
            
            if (queue.isEmpty()) //dropping this series -- remove these things from the list to stop listening in all cases
            {
                // The producer's entry stays in fMetricsMap even when its inner map ends up empty.
                GraphTimeSeriesDataQueue removedQueue = (GraphTimeSeriesDataQueue)fMetricsList.remove(index);
                //remove the reference to it from the IGraph listener we think is listening for it
                IGraphTimeSeriesDataProducer producer = removedQueue.getProducer();
                Object innerHashMapObj = fMetricsMap.get(producer);
                if (innerHashMapObj != null)
                {
                    HashMap innerHashMap = (HashMap)innerHashMapObj;
                    innerHashMap.remove(removedQueue.getMetricIdentifier());
                }
                // The consumer gets the index the series had before removal; later series have
                // already shifted down by one.
                if (fConsumer != null)
                    fConsumer.handleSeriesRemove(index);
                // Steps back so the queue that moved into this slot is still checked.
                index--;                            
            }
        }
    }
    
    /**
     * Get the producer for a particular series index
     * @param seriesIndex index of the series, if invalid or torn down we will return null
     * @return the producer, or null depending on above
     */
    public synchronized IGraphTimeSeriesDataProducer getProducerForSeries(int seriesIndex)
    {
        if (isTorndown() || (seriesIndex < 0 || seriesIndex >= this.getNumSeries())) return null; //we hope no one will use this if we're torn down
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(seriesIndex);
        return queue.getProducer();
    }
    
    /**
     * Return a data point for a given series and data point. 
     * 
     * It's easier to match points up for filtering etc. this way than it is to create the data arrays, as one might find the points have moved and operations done by index would be incorrect.
     * 
     * @param seriesIndex series to look at, must be a valid series index/if torn down we will return null
     * @param pointIndex points to look at, must be a valid point index
     * @return the data point or null if one of the parameters is invalid or torn down
     */
    public synchronized AGraphTimeSeriesDataPoint getDataPoint(int seriesIndex, int pointIndex)
    {
        // The upper bound of pointIndex is checked only after the snapshot below is taken.
        if (isTorndown() || (seriesIndex < 0 || seriesIndex >= this.getNumSeries()) || pointIndex < 0) return null; //no one should be looking at us, but it's possible
        
        GraphTimeSeriesDataQueue queue = (GraphTimeSeriesDataQueue)fMetricsList.get(seriesIndex);
        if (queue.isEmpty()) return null;
        
        // A copy, so the index is resolved against a fixed array.
        AGraphTimeSeriesDataPoint[] dataPoints = queue.toArray();
        if (pointIndex >= dataPoints.length) return null;
        return dataPoints[pointIndex];
    }
    
    /**
     * Notify the data consumer that a given series has moved and update the internal series order
     * @param oldIndex the old index of the series that moved
     * @param newIndex the new index of the series that moved
     */
    public void moveTimeSeries(int oldIndex, int newIndex)
    {
        synchronized (this)
        {
            // Both indices must be valid for the current size.
            if (isTorndown() || (oldIndex < 0 || oldIndex >= this.getNumSeries() || newIndex < 0 || newIndex >= this.getNumSeries())) return;//no one should be asking us to perform if we're torn down, but it's possible
            
            // Remove then insert: with A, B, C, moving 0 to 2 yields B, C, A.
            Object old = fMetricsList.remove(oldIndex);
            fMetricsList.add(newIndex, old);
        }
        // The consumer is told outside the lock.
        if (fConsumer != null)
            fConsumer.handleSeriesMove(oldIndex, newIndex);
    }
    
    /**
     * Empties the adapter without tearing it down, so data can still be added afterwards.
     */
    public void removeAllData(boolean notifyOfRemove)
    {
        int size = 0;
        synchronized (this)
        {
            fMetricsMap.clear();
            size = fMetricsList.size();
            
            // Held-back points are dropped too, so none reappear on the next prune.
            fUnaddedData.clear();
            
            while (!fMetricsList.isEmpty())
            {
                fMetricsList.remove(0);
            }
        }
        
        //do the updating outside of the synchronized block
        for (int x = 0; x < size; x++)
        {
            if (fConsumer != null && notifyOfRemove)
                fConsumer.handleSeriesRemove(0);
        }
    }
    
    /**
     * A held-back point together with the producer and filter flag it arrived with.
     */
    private class UnaddedDataContainer
    {
        AGraphTimeSeriesDataPoint fDataPoint;
        IGraphTimeSeriesDataProducer fProducer;
        boolean fNeedsToBeFiltered;
        
        public UnaddedDataContainer(AGraphTimeSeriesDataPoint dataPoint, IGraphTimeSeriesDataProducer producer, boolean needsToBeFiltered)
        {
            fDataPoint = dataPoint;
            fProducer = producer;
            fNeedsToBeFiltered = needsToBeFiltered;
        }
    }
}
