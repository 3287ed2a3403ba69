package com.dorratra.introscope.util.transactiontrace;

/**
 * <P>Contains the aggregated information of transactions in respect to
 * a specific Introscope resource.</P>
 */
public class AggregatedTransactionResource {
    /**
     * the resource this aggregate is for
     */
    private final String fResource;
    /**
     * the minimum duration for the resource over the calls
     */
    private long fDurationMin;
    /**
     * the maximum duration for the resource over the calls
     */
    private long fDurationMax;
    /**
     * the duration for the resource over all calls
     */
    private long fCumulativeDuration;
    /**
     * the number of times the resource was called
     */    
    private int fCount;
    
    /**
     * constructs the aggregation for the resource with the given duration
     * @param resource
     * @param duration
     */
    public AggregatedTransactionResource(String resource, long duration){
        fResource = resource;
        fCumulativeDuration = duration;
        fDurationMax = duration;
        fDurationMin = duration;
        fCount = 1;
    }
    /**
     * adds the duration to the aggregation of that resource
     * @param duration
     */
    void addDuration(long duration){
        fCumulativeDuration += duration;
        fCount++;
        fDurationMax = Math.max(duration, fDurationMax);
        fDurationMin = Math.min(duration, fDurationMin);
    }
    /**
     * @return the average duration of this resource over all calls
     */
    public long getAverageDuration(){
        return fCumulativeDuration / (long)fCount;
    }
    /**
     * @return the number of times this resource was called
     */
    public int getCallCount(){
        return fCount;
    }
    /**
     * @return the total duration of this resource over all calls
     */
    public long getCumulativeDuration(){
        return fCumulativeDuration;
    }
    /**
     * @return the maximum of any duration of this resource
     */
    public long getMaximumDuration(){
        return fDurationMax;
    }
    /**
     * @return the minimum of any duration of this resource
     */
    public long getMinimumDuration(){
        return fDurationMin;
    }
    /**
     * @return the resource this aggregation is for
     */
    public String getResource(){
        return fResource;
    }

}
