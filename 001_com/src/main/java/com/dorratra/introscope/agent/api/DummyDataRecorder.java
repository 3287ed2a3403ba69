/*
 * Records nothing: it implements seven recorder interfaces with empty methods, so one object can
 * serve as any of those types when the agent is unavailable. It keeps only the metric name.
 * isShutoff always reports true and isRemoved always false, so the factory's removed check never
 * discards a cached instance.
 */
package com.dorratra.introscope.agent.api;

final class DummyDataRecorder
    implements
        IntAverageDataRecorder,
        IntCounterDataRecorder,
        IntRateDataRecorder,
        LongAverageDataRecorder,
        LongCounterDataRecorder,
        StringEventDataRecorder,
	    TimestampDataRecorder
{
    /**
     * The name is stored only so that getMetricName can return it.
     */
    DummyDataRecorder(String metricName)
    {
        fMetricName = metricName;
    }
    
    
    /**
     * For IntAverageDataRecorder
     */
    public void recordDataPoint(int value)
    {
    }
    
    /**
     * For IntCounterDataRecorder
     */
     public void recordCurrentValue(int value)
     {
     }

     /**
      * For IntCounterDataRecorder
      */
    public void add(int delta)
    {
    }
    
    /**
     * For TimestampDataRecorder
     */
    public void recordTimestamp(long timestamp)
    {
    }

    /**
     * For IntCounterDataRecorder
     */
     public void subtract(int delta)
     {
     }

    
    /**
     * For IntRateDataRecorder
     */
    public void recordIncident()
    {
    }
    
    
    /**
     * For IntRateDataRecorder
     */
    public void recordMultipleIncidents(int incidentCount)
    {
    }
    
    
    /**
     * For LongAverageDataRecorder
     */
    public void recordDataPoint(long value)
    {
    }


    /**
     * For LongCounterDataRecorder
     */
     public void recordCurrentValue(long value)
     {
     }
     
     /**
      * For LongCounterDataRecorder
      */
     public void add(long delta)
     {
     }
     
     
     /**
      * For LongCounterDataRecorder
      */
     public void subtract(long delta)
     {
     }
     

    /**
     * For StringEventDataRecorder.
     */
    public void recordDataPoint(String value)
    {
    }

     
    /**
     * For all DataRecorders.
     */
    public String getMetricName()
    {
        return (fMetricName);
    }
    
    
    /**
     * For all DataRecorders.
     */
    public void reinitialize()
    {
    }
    
    
    /**
     * For all DataRecorders.
     */
    public boolean isShutoff()
    {
        // Reporting shut off lets callers that check isShutoff skip the work of producing values.
        return (true);
    }
    
    /**
     * The shut-off state cannot change: the argument is ignored and isShutoff keeps returning
     * true.
     */
    public void setShutoffState(boolean isShutOff)
    {
    }

    public boolean isRemoved()
    {
        // Because this is false, createDataRecorder keeps reusing a cached instance for its name
        // in that thread.
        return false;
    }

    private final String fMetricName;
}
