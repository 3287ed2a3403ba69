package com.dorratra.introscope.server.enterprise.entity.clock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Date;

/**
 * This class represents a time marker. The time marker identified an exact point in time and also
 * the time slice where this point is located. A time slice is a timestamp in milliseconds which ended
 * at a multiple of the timeslice period.
 * 
 */
public class TimeMarker implements Externalizable {
    private static final long serialVersionUID = 1247933587392664005L;
    
    private long fExactTimestamp;
    private long fTimesliceTimestamp;
    private int  fTimesliceIndex;
    private long fPreviousTimesliceTimestamp;
    
    /**
     * Externalizable rebuilds instances through this public no-arg constructor, so it must stay
     * even though it is deprecated.
     */
    @Deprecated
    public TimeMarker() {
    }
    
    /**
     * Constructs a TimeMarker
     * 
     * @param now Value returned by System.currentTimeMillis() in milliseconds 
     * @param timesliceIndex A long value representing time in number of timeslice periods. It must be positive and not 0
     * @param timeslicePeriodSec How many seconds constitutes one timeslice period
     */
    public TimeMarker(long now, long timesliceIndex, int timeslicePeriodSec) {
        if (timesliceIndex <= 0) {
            throw new IllegalArgumentException("timesliceIndex should not be 0 or negative");
        }
        // The previous slice is taken as one period back, e.g. now 60000 with 15 s gives 45000.
        fPreviousTimesliceTimestamp = now - (1000 * timeslicePeriodSec);
        fExactTimestamp = now;
        fTimesliceIndex = (int) timesliceIndex;
        // Long times int stays long, e.g. index 4 with 15 s gives 60000 ms. The int field only
        // keeps indexes that fit in an int.
        fTimesliceTimestamp = timesliceIndex * timeslicePeriodSec * 1000; // timesliceIndex is basically number of intervals
    }

    /**
     * Constructs a TimeMarker
     *
     * @param previousTimesliceTime value of the timeRange we last wrapped
     * @param now Value returned by System.currentTimeMillis() in milliseconds 
     * @param timesliceIndex A long value representing the index of the series. It must be positive and not 0
     * @param timeslicePeriodSec How many seconds constitutes one timeslice period
     */
    public TimeMarker(long previousTimesliceTime, long now, long timesliceIndex, int timeslicePeriodSec) {
        if (timesliceIndex <= 0) {
            throw new IllegalArgumentException("timesliceIndex should not be 0 or negative");
        }
        fPreviousTimesliceTimestamp = previousTimesliceTime;
        fExactTimestamp = now;
        fTimesliceIndex = (int) timesliceIndex;
        fTimesliceTimestamp = timesliceIndex * timeslicePeriodSec * 1000; // timesliceIndex is basically number of intervals
    }
   
    /**
     * 
     * @return The timestamp corresponding to the exact time at which the metrics were read. A timestamp,
     * i.e., a value returned by System.currentTimeMillis()
     */
    public long getExactTimestampInMillis() {
        return fExactTimestamp;
    }
    
    /**
     * 
     * @return A timestamp for the timeslice info (in milliseconds) representing the end of the
     * time interval to which the data belongs.
     * 
     */
    public long getTimesliceTimestampInMillis() {
        return fTimesliceTimestamp;
    }
 
    /**
     * 
     * @return A timestamp for the timeslice info (in milliseconds) representing the previous wrap in the time interval to which the data belongs.
     * 
     */
    public long getPreviousTimesliceTimestampInMillis() {
        return fPreviousTimesliceTimestamp;
    }
    
    public int getTimesliceIndex() {
        return fTimesliceIndex;
    }
    
    @Override
    public String toString() {
        return 
            new StringBuilder("TimeMarker: ")
                .append("exact: ")
                .append(getExactTimestampInMillis())
                    .append(" (ms) ")
                    .append(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.FULL).format(new Date(getExactTimestampInMillis()))) 
                .append(" timeslice: ")
                .append(getTimesliceTimestampInMillis())
                    .append(" (ms) ")
                .append(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.FULL).format(new Date(getTimesliceTimestampInMillis()))) 
                .append(" index ")
                .append(fTimesliceIndex)
            .toString();
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only these four fields are written, and readExternal must read them in this exact
        // order.
        out.writeLong(fExactTimestamp);
        out.writeLong(fTimesliceTimestamp);
        out.writeInt(fTimesliceIndex);
        out.writeLong(fPreviousTimesliceTimestamp);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        fExactTimestamp = in.readLong();
        fTimesliceTimestamp = in.readLong();
        fTimesliceIndex = in.readInt();   
        fPreviousTimesliceTimestamp = in.readLong();
    }

    /**
     * The index is the timestamp divided by 15000, so timestamps under 15000 give index 0 and
     * throw. A timestamp of 50000 gives index 3 and a timeslice of 45000, while the exact time
     * stays 50000.
     */
    public static TimeMarker getTimeMarker(long timesliceTimestampInMillis) {
        // because this is used for our 15 second frequency server data series...
        return new TimeMarker(timesliceTimestampInMillis - 15000, timesliceTimestampInMillis, timesliceTimestampInMillis / 15000, 15);
    }
    
    public static TimeMarker getNewTimeMarkerForNextPeriod(TimeMarker timeMarker, long periodInMilliseconds) {
        // Moves to the end of the period holding this 15 s slice. With a 60000 period, a slice at
        // 75000 gives 120000 and a slice at 60000 stays 60000.
        long nextEndTime = timeMarker.getTimesliceTimestampInMillis() + periodInMilliseconds - 15000;
        nextEndTime = (nextEndTime / periodInMilliseconds) * periodInMilliseconds;
        // The new marker's exact time is the period end, and its previous time is the old marker's
        // exact time. The result must be at least 15000 or the constructor throws.
        return new TimeMarker(timeMarker.getExactTimestampInMillis(), nextEndTime, nextEndTime / 15000, 15);
    }
}
