package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.wilyassert.Assertion;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A DeepFullTimeslicedBindingMap maps full Metrics to their
 * RecentValueCacheLines of timesliced values.
 */
public class DeepFullTimeslicedBindingMap
{
    // We map one Metric:RecentValueCacheLine.
    // A RecentValueCacheLine represents the "deep" part of our "DeepMap".
    private final Hashtable fMap;
    
    /**
     * Constructor
     */
    public DeepFullTimeslicedBindingMap()
    {
        // Hashtable rejects null keys and values, so a null metric or cache line fails at put even
        // when assertions are disabled.
        fMap = new Hashtable();
    }
    
    /**
     * Add a cache line to this object.
     * 
     * @param cacheLine The cacheline to add.
     */
    public void addCacheLine(RecentValueCacheLine cacheLine)
    {
        assert cacheLine != null;
        Metric fullMetric = cacheLine.getESEFullMetric();
        
        assert fullMetric != null;
        
        fMap.put(fullMetric, cacheLine);
    }
    
    /**
     * Get a list of full Metrics in this map.
     * 
     * @return Enumeration of the metrics in this map.
     */
    public Enumeration getFullMetrics()
    {
        // Enumerates the live table, not a snapshot.
        return fMap.keys();
    }
    
    
    /**
     * Return true if the passed in metric is a key in this map.
     * 
     * @param fullMetric The metric
     * @return true if it's in the map.
     */
    public boolean fullMetricInMap(Metric fullMetric)
    {
        // Values are never null in a Hashtable, so a non-null get means the key is present. A null
        // metric throws NullPointerException here.
        if (fMap.get(fullMetric) != null) {
            return true;
        }
        
        return false;
    }
    
    public RecentValueCacheLine getCacheLineForFullMetric(Metric fullMetric)
    {
        return (RecentValueCacheLine) fMap.get(fullMetric);
    }

    /**
     * Get the timesliced value at an index for a particular metric.
     * If no such metric, then return null.
     * 
     * @param fullMetric The metric.
     * @param index The index in the cache line.
     * @return the value or null
     */
    public IMetricDataValue getTimeslicedValueForFullMetric(Metric fullMetric, int index)
    {
        // Every value query requires setMapComplete(true) to have been called since the last
        // reset, or the assertion fails.
        assertIsComplete();
        IMetricDataValue timeslicedValue = null;
        
        if (fullMetricInMap(fullMetric)) {
            timeslicedValue = getCacheLineForFullMetric(fullMetric).getTimeslicedValueAtIndex(index);
        }
        
        return timeslicedValue;
    }
    
    /**
     * Get the last timesliced value for a particular metric.
     * If no such metric, then return null.
     * 
     * @param fullMetric The metric.
     * @return the value or null
     */
    public IMetricDataValue getLastTimeslicedValueForFullMetric(Metric fullMetric)
    {
        assertIsComplete();
        IMetricDataValue timeslicedValue = null;
        
        if (fullMetricInMap(fullMetric)) {
            timeslicedValue = getCacheLineForFullMetric(fullMetric).getLastTimeslicedValue();
        }
        
        return timeslicedValue;
    }
    
    
    /**
     * Get an array of TimeslicedValues for a particular Full AgentMetric.
     * If fullMetric not in map, return empty array of ATimeslicedValues.
     * 
     * @param fullMetric the fullMetric to get timeslices for.
     * @return an array of timesliced values, or empty array.
     */
    public ATimeslicedValue[] getTimeslicedValuesForFullMetric(Metric fullMetric)
    {
        assertIsComplete();
        ATimeslicedValue[] timeslicedValues = null;
        if (fullMetricInMap(fullMetric)) {
            timeslicedValues = getCacheLineForFullMetric(fullMetric).getTimeslicedValues();
        } else {
            timeslicedValues = new ATimeslicedValue[0];
        }
        
        return timeslicedValues;
    }
    
    
    /**
     * Get an array of Bindings for a particular Full AgentMetric.
     * If fullMetric not in map, return empty array of bindings.
     * 
     * @param fullMetric the fullMetric to get bindings for.
     * @return an array of bindings, or empty array.
     */
    public MetricData[] getBindingsForFullMetric(Metric fullMetric)
    {
        assertIsComplete();
        MetricData[] bindings = null;
        if (fullMetricInMap(fullMetric)) {
            bindings = getCacheLineForFullMetric(fullMetric).getFullBindingList();
        } else {
            bindings = MetricData.kEmptyArray;
        }
        
        return bindings;
    }
    
    /**
     * Get a count of the trailing holes in the cache line for a particular Full AgentMetric.
     * 
     * @param fullMetric the fullMetric to get consecutive holes for.
     * @return an count of the holes.
     */
    public int getConsecutiveTrailingHoleCountForFullMetric(Metric fullMetric)
    {
        // Unlike the value getters, this does not check that the map is complete. The same holds
        // for getMetricIsConnected and getBindingCountForFullMetric.
        int consecutiveTrailingHoleCount = 0;
        if (fullMetricInMap(fullMetric)) {
            consecutiveTrailingHoleCount = getCacheLineForFullMetric(fullMetric).getConsecutiveTrailingHoleCount();
        }
        
        return consecutiveTrailingHoleCount;
    }
    
    /**
     * Return true if the passed in metric is in the map and connected.
     * 
     * @param fullMetric The metric
     * @return true if the metric represents an active connection.
     */
    public boolean getMetricIsConnected(Metric fullMetric)
    {
        // The lookup may yield null. The line is only dereferenced after the membership check
        // below.
        RecentValueCacheLine cacheLine = (RecentValueCacheLine) fMap.get(fullMetric);
        boolean metricIsConnected = false;        
        
        if (fullMetricInMap(fullMetric)) {
            metricIsConnected = cacheLine.getMetricIsConnected();
        }
        
        return metricIsConnected;
    }

    
    /**
     * Return a count of the number of values stored in the cache.
     * 
     * @param fullMetric The metric
     * @return count of values.
     */
    public int getBindingCountForFullMetric(Metric fullMetric)
    {
        RecentValueCacheLine cacheLine = (RecentValueCacheLine) fMap.get(fullMetric);
        int bindingCount = 0;
        
        
        if (fullMetricInMap(fullMetric)) {
            bindingCount = cacheLine.getBindingCount();
        }
        
        return bindingCount;
    }
    
    /**
     * Return an Enumeration of full binding arrays,
     * one array per FullMetric in the map.
     * 
     * @return An enumeration of MetricData[] arrays.
     */    
    public Enumeration getBindingArraysEnumeration() {
        // Copies the arrays into a Vector, so the returned enumeration does not change if the map
        // is modified afterwards. Order follows the Hashtable and is unspecified.
        Enumeration cacheLines = fMap.elements();
        Vector bindingsArraysVector = new Vector();
        while (cacheLines.hasMoreElements()) {
            RecentValueCacheLine cacheLine = (RecentValueCacheLine) cacheLines.nextElement();
            Assertion.wilyAssert(cacheLine != null);
            
            MetricData[] bindingsArray = cacheLine.getFullBindingList();
            Assertion.wilyAssert(bindingsArray != null);
            
            bindingsArraysVector.add(bindingsArray);
        }
        return bindingsArraysVector.elements();
    }
    
    
    
    /**
     * Reset the map.
     */
    public void reset()
    {
        // Clearing also marks the map incomplete. Queries then fail the assertion until the map is
        // refilled and setMapComplete(true) is called.
        fMap.clear();
        setMapComplete(false);
    }
    
    /**
     * Return the size of the map, which is the number of keys.
     * 
     * @return the count
     */
    public int size()
    {
        return fMap.size();
    }
    
    /**
     * Find the largest cache size; the map must be complete.
     * 
     * @return largest cache size
     */
    public int getLargestCacheSize()
    {
        // Stays 0 for an empty map.
        int largestCacheSize = 0;
        assertIsComplete();
        
            Enumeration bindingsArrays  = getBindingArraysEnumeration();
            while (bindingsArrays.hasMoreElements()) {
                
                MetricData[] currentFullTimeslicedBindings = (MetricData[]) bindingsArrays.nextElement();
                assert currentFullTimeslicedBindings != null;
                largestCacheSize = Math.max(largestCacheSize, currentFullTimeslicedBindings.length);
            }
        
        return largestCacheSize;
    }
    
    @Override
    public String toString()
    {
       return fMap.toString();
    }
    
    /**
     * Prints out the map.  Used for debugging.
     */
    public void debug_printMap()
    {
        System.out.println("========================\nPrinting out DeepFullTimeslicedBindingMap\n");
        
        Enumeration bindingsArrays = getBindingArraysEnumeration();
        while (bindingsArrays.hasMoreElements()) {
            
            MetricData[] currentFullTimeslicedBindings = (MetricData[]) bindingsArrays.nextElement();
            assert currentFullTimeslicedBindings != null;
            if (currentFullTimeslicedBindings.length > 0) {
                AgentMetric metric = currentFullTimeslicedBindings[0].getAgentMetric();
                if (metric != null) {
                    System.out.println("Metric: " + metric.getAttributeName());
                }
            }
            
            // Printing stops at the first null slot. A line break follows values 2, 4, 6..., so
            // the first line holds three values and later lines hold two.
            int i = 0, j = 0;
            while (i < currentFullTimeslicedBindings.length &&
                   currentFullTimeslicedBindings[i] != null) {
                
                IMetricDataValue value = currentFullTimeslicedBindings[i].getDataValue();
                // Time of day only, in the default locale, so values from different days look
                // alike.
                DateFormat format = DateFormat.getTimeInstance();
                
                long stop = value.getStopTimestampInMillis();
                Date date = new Date(stop);
                
                String stopTime = format.format(date); 
                long start = value.getStartTimestampInMillis();
                date = new Date(start);
                String startTime = format.format(date);
                
                
                System.out.print(" [" + i +"]: " + value.getValueAsString() +
                ", started at " + startTime +
                ", stopped at " + stopTime);
                
                if ((j % 2 == 0) && j != 0) {
                    System.out.println("");
                }
                
                i++;
                j++;
            }
        }
        
        System.out.println("\n");
    }
    
    
    // Whether the map is complete.  Queries assert that it is,
    // so any update should call setMapComplete(false) first.
    private boolean fMapComplete = false;
    
    /**
     * Is this map complete.
     * @return true if the map is complete
     */
    public boolean isMapComplete()
    {
        return fMapComplete;
    }

    /**
     * Set whether this map is complete or not.
     * @param mapComplete
     */
    public void setMapComplete(boolean mapComplete)
    {
        // Callers set this to true once filling is done. Any add or remove should set it to false
        // first.
        fMapComplete = mapComplete;
    }
    
    /**
     * Convenience method to force a map object to be in a consistent state.
     * Whenever the map gets updated in any way, be it ADD/REMOVE, call 
     * setMapComplete(false) to indicate that it isn't complete.  When you query
     * a map in any way, call assertIsComplete() and if the map isn't complete,
     * the assertion will fail.
     */
    public void assertIsComplete()
    {
        Assertion.wilyAssert(isMapComplete());
    }
}
