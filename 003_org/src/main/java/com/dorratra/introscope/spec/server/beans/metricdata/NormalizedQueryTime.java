package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Calculates a revision of a Metric Data Query. Future and History
 * times are adjusted so that they are quantized to 15s intervals.
 */
public final class NormalizedQueryTime implements IConstructorExternalizable {

    private final long fCurrentTime;
    private final long fStartTime;
    private final long fEndTime;
    private final long fRawPeriod;
    private final HistoricalQueryRange fQueryRange;
    private final boolean fIsLatestHistory; 
    
    public NormalizedQueryTime(long currentTime, long startTime, 
                                long endTime, long rawPeriod, 
                                HistoricalQueryRange queryRange, 
                                boolean isLatestHistory) {
        fCurrentTime=currentTime;
        fStartTime=startTime;
        fEndTime=endTime;
        fRawPeriod=rawPeriod;
        fQueryRange=queryRange;
        fIsLatestHistory=isLatestHistory;   
    }

    public NormalizedQueryTime(ObjectInput oi) throws IOException, ClassNotFoundException {
        fCurrentTime=oi.readLong();
        fStartTime=oi.readLong();
        fEndTime=oi.readLong();
        fRawPeriod=oi.readLong();
        fQueryRange=(HistoricalQueryRange)oi.readObject();
        fIsLatestHistory=oi.readBoolean();
    }
    
    /** copy constructor providing for metric adjusted period */
    public NormalizedQueryTime(NormalizedQueryTime orig, long rawPeriod) {
        fCurrentTime=orig.fCurrentTime;
        fStartTime=orig.fStartTime;
        fEndTime=orig.fEndTime;
        fRawPeriod=rawPeriod;
        fQueryRange=orig.fQueryRange;
        fIsLatestHistory=orig.fIsLatestHistory; 
    }

    /**
     * Convenience constructor to create a normalized query time
     * @param query A MetricDataQuery to convert from
     */
    public NormalizedQueryTime(MetricDataQuery query) {
    	long startTime;
    	long endTime;

    	fQueryRange = query.getTimeRange();
    	fCurrentTime=MasterClock.currentTimeMillis();
    	fRawPeriod = fQueryRange.getFrequency().getPeriodInMilliseconds();

    	startTime = fQueryRange.computeActualStartTime(fCurrentTime);
    	endTime = fQueryRange.computeActualEndTime(fCurrentTime);
    	long systemFrequency = 15000L;
    	int startCookie = fQueryRange.getStartCookie();
    	// cookie 35 marks a latest-history query
    	fIsLatestHistory=(startCookie==35);
    	if(fIsLatestHistory) {
    		startTime = fCurrentTime - (systemFrequency*2); 
    		query.setCreateTimesliceHoles(true);
    	} else if (startCookie == 31){
    		startTime = fCurrentTime - 60 * 1000;
    	}

    	int endCookie = fQueryRange.getEndCookie();
    	if(endCookie == 35
           ||endCookie==34)
    	    endTime = fCurrentTime; 
    	else {
    		if(endTime > fCurrentTime)
    			endTime = fCurrentTime;
    	}
    	//Quantize into 15 second snapshots.

    	fStartTime = (startTime / systemFrequency) * systemFrequency;
    	fEndTime = (endTime / systemFrequency) * systemFrequency;
    }

    /** Get original query range specified, unadjusted by query normalization */
    public HistoricalQueryRange getQueryRange() {
        return fQueryRange;
    }
    
    public boolean isLatestHistory() {
    	return fIsLatestHistory;
    }

    /** Returns adjusted end time */
    public long getEndTime() {
        return fEndTime;
    }

    /** Returns adjusted start time*/
    public long getStartTime() {
        return fStartTime;
    }

    /** Returns current time at time of construction */
    public long getCurrentTime() {
        return fCurrentTime;
    }

    /** Returns raw (unadjusted) period between samples */
    public long getRawPeriod() {
        return fRawPeriod;
    }

    /** Returns adjusted period */
    public long getQuantizedPeriod() {
        return ((fRawPeriod+(15000L-1))/15000L)*15000L;
    }

    /** Returns adjusted start for quantized time */
    public long getQuantizedStart() {
        long quantizedPeriod= getQuantizedPeriod();
        return fStartTime/quantizedPeriod*quantizedPeriod;
    }

    /** Returns adjusted end for quantized time */
    public long getQuantizedStop() {
        long quantizedPeriod= getQuantizedPeriod();
        return fEndTime/quantizedPeriod*quantizedPeriod;
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeLong(fCurrentTime);
        oo.writeLong(fStartTime);
        oo.writeLong(fEndTime);
        oo.writeLong(fRawPeriod);
        oo.writeObject(fQueryRange);
        oo.writeBoolean(fIsLatestHistory);
    }
    
    
}
