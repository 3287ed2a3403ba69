/*
 * Every-event gatherers return the whole array the subclass builds in doHarvestEveryEventArray
 * rather than one combined value. Reset runs the subclass hook first and then moves the start
 * timestamp. Accepting data and reinitializing are left to subclasses.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

public abstract class AEveryEventGatherer extends AGatherer
{
   protected AEveryEventGatherer(int typeCookie, long timeStampMS)
   {
      super(typeCookie, timeStampMS);
   }

   /**
    * The subclass hook still sees the old start timestamp, because the timestamp moves afterwards.
    */
   private void resetEveryEventGatherer(long newTimeStampMS)
   {
      doResetEveryEventGatherer(newTimeStampMS);
      resetStartTimestamp(newTimeStampMS);
   }

   protected final ATimeslicedValue[] doHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
   {
      return harvestEveryEventArray(timeStampMS, passedSnapshot);
   }

   protected final void doReset(long newTimeStampMS)
   {
      resetEveryEventGatherer(newTimeStampMS);
   }

   private final ATimeslicedValue[] harvestEveryEventArray(long timeStampMS, BlameStackSnapshot passedSnapshot)
   {
      return doHarvestEveryEventArray(timeStampMS, passedSnapshot);
   }

   protected abstract ATimeslicedValue[] doHarvestEveryEventArray(long timeStampMS, BlameStackSnapshot passedSnapshot);

   protected abstract void doResetEveryEventGatherer(long newTimeStampMS);
   
   
}
