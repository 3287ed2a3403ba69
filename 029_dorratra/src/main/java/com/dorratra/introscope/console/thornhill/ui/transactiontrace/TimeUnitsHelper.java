/*
 * Converts transaction trace times into the display unit held in fTimeUnits, and picks the
 * matching column and unit label keys. Transaction components are read through their own
 * millisecond or microsecond getters. Aggregate nodes carry raw microsecond values that are scaled
 * by getDurationForMicroSecondValues. setTimeUnits can change the unit at any time, and every
 * later call reads the current value; no other state is kept.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.AggregateEventDataNode;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public class TimeUnitsHelper
{
    /**
     * Each method compares this by value against the constants below. A value that matches none of
     * them makes the transaction component duration and start time methods return 0.
     */
    private long fTimeUnits=MILLISECONDS;
    public static final long MILLISECONDS=0;
    public static final long MICROSECONDS=1;
    public static final  long NANOSECONDS=2;
    public static final long SECONDS=3;
    public TimeUnitsHelper()
    {
    }
    public TimeUnitsHelper(long units)
    {
        this.fTimeUnits=units;
    }
    public void setTimeUnits(long units)
    {
        this.fTimeUnits=units;
    }
    public long getTimeUnits()
    {
        return this.fTimeUnits;
    }
    public long getDuration(TransactionComponentData tcData)
    {
        long duration=0;
        // Seconds come from the millisecond value by integer division, so 2999 ms shows as 2. Any
        // unit without a branch, NANOSECONDS included, leaves duration at 0.
        if(fTimeUnits==MILLISECONDS)
            duration=tcData.getDurationInMillisecs();
        else if(fTimeUnits==TimeUnitsHelper.SECONDS)
        {
            duration=tcData.getDurationInMillisecs()/1000;
        }
        else if(fTimeUnits==MICROSECONDS)
            duration=tcData.getDurationInMicrosecs();
        
        return duration;
    }
    public long getDuration(IEventDataNode tcData)
    {
        long duration=0;
        // Dispatches on the runtime type. Components use their own unit getters, while aggregates
        // hold microseconds only and are scaled. Any other node type returns 0.
        if(tcData instanceof TransactionComponentData)
            duration=getDuration((TransactionComponentData)tcData);
        else if(tcData instanceof AggregateEventDataNode)
        {
            duration=getDurationForMicroSecondValues(tcData.getDuration());
        }
        
        return duration;
    }
    public long getStartTime(TransactionComponentData tcData)
    {
        long startTime=0;
        if(fTimeUnits==MILLISECONDS)
            startTime=tcData.getStartTimeInMillisecs();
        else if(fTimeUnits==MICROSECONDS)
            startTime=tcData.getStartTimeInMicrosecs();
        else  if(fTimeUnits==TimeUnitsHelper.SECONDS)
            startTime=tcData.getStartTimeInMillisecs()/1000;
        return startTime;
    }
    public long getStartTime(IEventDataNode tcData)
    {
        long startTime=0;
        // Aggregate start times are microsecond values and are scaled the same way as durations.
        // Node types other than the two checked give 0.
        if(tcData instanceof AggregateEventDataNode)
        {
            startTime=getDurationForMicroSecondValues(tcData.getStartTime());
        }
        else if(tcData instanceof TransactionComponentData)
        {
            startTime=getStartTime((TransactionComponentData)tcData);
        }
        
        return startTime;
    }
    public long getStartTimeForDateField(IEventDataNode tcData)
    {
        long startTime=0;
        // Unlike getStartTime, this applies no unit conversion and no type check, so the value is
        // whatever the node reports.
        startTime=tcData.getStartTime();
        
        return startTime;
    }
    public String getDurationColLabel()
    {
        // Returns a string key, not localized text. The millisecond key is the fallback for any
        // unit without its own key, including NANOSECONDS.
        String unitsLabel=KThornhillConsoleStringsKeys.durationColms;
        if(fTimeUnits==MILLISECONDS)
            unitsLabel=KThornhillConsoleStringsKeys.durationColms;
        else  if(fTimeUnits==TimeUnitsHelper.SECONDS)
            unitsLabel=KThornhillConsoleStringsKeys.durationColseconds;
        else if(fTimeUnits==MICROSECONDS)
            unitsLabel=KThornhillConsoleStringsKeys.durationColmicros;
        return unitsLabel;
    }
    public String getUnitsLabel()
    {
        // Same fallback as the column label: any unmatched unit gets the millisecond key.
        String units=KThornhillConsoleStringsKeys.unitLabelms;
        if(fTimeUnits==MILLISECONDS)
            units=KThornhillConsoleStringsKeys.unitLabelms;
        else  if(fTimeUnits==TimeUnitsHelper.SECONDS)
            units=KThornhillConsoleStringsKeys.unitLabelsecs;
        else if(fTimeUnits==MICROSECONDS)
            units=KThornhillConsoleStringsKeys.unitLabelmicros;
        return units;
    }
    /* 
    * Method is required because Aggregate events will returns ONLY Micro seconds values 
    */
   public long getDurationForMicroSecondValues(long durationINMicros)
   {
       // Integer division truncates, so 2,500,000 µs becomes 2500 in milliseconds and 2 in
       // seconds. Microseconds and any unmatched unit return the value unchanged.
       if(fTimeUnits==MILLISECONDS)
           return (durationINMicros/1000);
       else if (fTimeUnits==SECONDS)
           return (durationINMicros/(1000*1000));
       else if(fTimeUnits==MICROSECONDS)
           return durationINMicros;
       
       return durationINMicros;
   }
   public long getCalculatedStartTime(long startTime)
   {
       long calculatedStartTime=0;
       // Converts a value given in the current unit back to milliseconds. For example, 3 in
       // seconds gives 3000, and 4500 in microseconds gives 4 after truncation. An unmatched unit
       // gives 0.
       if(fTimeUnits==MILLISECONDS)
           calculatedStartTime=startTime;
       else if (fTimeUnits==SECONDS)
           calculatedStartTime=(startTime*1000) ;
       else if(fTimeUnits==MICROSECONDS)
           calculatedStartTime=(startTime/1000);
       
       return calculatedStartTime;
   }
  
}
