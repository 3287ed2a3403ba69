/*
 * Combining gatherers fold many data points into one timesliced value and count how many points
 * went in. doHarvest wraps the single value built by the subclass's doCombiningHarvest in a
 * one-element array. Reset clears the subclass state first, then zeroes the count, then moves the
 * start timestamp. Subclasses share the count through the increment and add helpers, and the
 * increment helpers also flag new data for the idle check in AGatherer. isFirstDataPoint reads the
 * count to decide whether bounds are seeded or widened.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public abstract class ACombiningGatherer extends AGatherer
{
   /**
    * Points folded in since the last reset or reinitialize; zero is what isFirstDataPoint and
    * isEmpty test for.
    */
   private long fDataPointCount;

   protected ACombiningGatherer(int typeCookie, long timeStampMS)
   {
      super(typeCookie, timeStampMS);
   }

   /**
    * Always yields exactly one element, matching the singleValue[0] access in AGatherer's harvest
    * helpers.
    */
   protected final ATimeslicedValue[] doHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
   {
      ATimeslicedValue singleValue = harvestSingleValue(timeStampMS, passedSnapshot);
      return new ATimeslicedValue[] {singleValue};
   }

   protected final void doReset(long newTimeStampMS)
   {
      resetCombiningGatherer(newTimeStampMS);
   }

   /**
    * The subclass hook runs while the count and start timestamp still hold their old values, and
    * only then are both cleared.
    */
   private void resetCombiningGatherer(long newTimeStampMS)
   {
      doResetCombiningGatherer(newTimeStampMS);
      fDataPointCount = 0;
      resetStartTimestamp(newTimeStampMS);
   }

   protected abstract void doResetCombiningGatherer(long newTimeStampMS);

   /**
    * Unlike reset, this leaves the start timestamp untouched; AGatherer.reinitialize marks data
    * absent after this returns.
    */
   protected final void doReinitialize()
   {
      fDataPointCount = 0;
      doReinitializeCombiningGatherer();
   }

   protected abstract void doReinitializeCombiningGatherer();

   protected final ATimeslicedValue harvestSingleValue(long timeStampMS, BlameStackSnapshot passedSnapshot)
   {
      return doCombiningHarvest(timeStampMS, passedSnapshot);
   }

   protected abstract ATimeslicedValue doCombiningHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot);

   public final long getDataPointCount()
   {
      return fDataPointCount;
   }

   /**
    * Goes through the synchronized add, then flags new data so the next harvest's
    * changeMetricDataState clears the idle counter instead of growing it.
    */
   protected final void incrementDataPointCount()
   {
      addToDataPointCount(1);
      newDataPointsReceived();
   }

   /**
    * Same effect as incrementDataPointCount but without taking the lock, for callers that already
    * serialise access to the gatherer.
    */
   protected final void incrementDataPointCountNonSync()
   {
      ++fDataPointCount;
      newDataPointsReceived();
   }

   /**
    * The add and set helpers change only the count and do not flag new data, so they leave the
    * idle counter to grow.
    */
   protected final synchronized void addToDataPointCount(int count)
   {
      fDataPointCount += count;
   }

   protected final synchronized void addToDataPointCount(long count)
   {
      fDataPointCount += count;
   }

   protected final void addToDataPointCountNonSync(long count)
   {
      fDataPointCount += count;
   }

   protected final synchronized void setDataPointCount(long count)
   {
      fDataPointCount = count;
   }

   /**
    * True only while the count is exactly zero.
    */
   protected final boolean isFirstDataPoint()
   {
      if (fDataPointCount == 0)
         return true;
      return false;
   }

   /**
    * Emptiness is judged by the count alone, not by the present flag.
    */
   public final boolean isEmpty()
   {
      return isFirstDataPoint();
   }

   public final boolean IGatherer_canCombineData()
   {
      return true;
   }

   public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimestampMS)
   {
      // Calls harvestSingleValue directly rather than AGatherer.harvest, so changeMetricDataState
      // does not run and the idle counter is left as it was.
      ATimeslicedValue singleValue = harvestSingleValue(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

      reset(harvestTimestampMS);

      // Marked absent after the reset, so the next harvest yields an absent value unless new data
      // is accepted first.
      noteDataIsAbsent();

      return singleValue;
   }

   /**
    * No reset follows, so the count, bounds and start timestamp stay as they were.
    */
   public IMetricDataValue harvestAndAbandonNonSync(long harvestTimestampMS)
   {
      ATimeslicedValue singleValue = harvestSingleValue(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

      return singleValue;
   }

   /** Builds an integer timeslice from whichever passed value has data, or an absent one if neither has. */
   protected static ATimeslicedValue absentInt(IntegerTimeslicedValue oldSum, IntegerTimeslicedValue newSum)
   {
      // When both are absent, the result spans from old's start to new's stop and carries no
      // snapshot.
      if (oldSum.dataIsAbsent() && newSum.dataIsAbsent())
      {
         return new IntegerTimeslicedValue(oldSum.getType(),
               oldSum.getStartTimestampInMillis(),
               newSum.getStopTimestampInMillis(),
               null,
               true);
      }

      long dataPointCount = 0;
      int min = 0;
      int max = 0;
      int val = 0;

      // New's figures are taken only when old is absent; in every other case old's are kept. For
      // example, old with count 3 and value 10 and new with count 5 and value 20 gives count 3 and
      // value 10.
      if (oldSum.dataIsAbsent())
      {
         dataPointCount = newSum.getDataPointCount();
         min = newSum.getMinimum();
         max = newSum.getMaximum();
         val = newSum.getValue();
      }
      else
      {
         dataPointCount = oldSum.getDataPointCount();
         min = oldSum.getMinimum();
         max = oldSum.getMaximum();
         val = oldSum.getValue();
      }

      // A present result keeps old's type, start and stop timestamps whichever side supplied the
      // figures.
      return new IntegerTimeslicedValue(oldSum.getType(),
            oldSum.getStartTimestampInMillis(),
            oldSum.getStopTimestampInMillis(),
            null,
            dataPointCount,
            false,
            val,
            min,
            max);
   }

   /** Builds a long timeslice from whichever passed value has data, or an absent one if neither has. */
   protected static ATimeslicedValue absentLong(LongTimeslicedValue oldSum, LongTimeslicedValue newSum)
   {
      // Same choice as absentInt on long fields; for example, old absent and new with count 2, min
      // 4, max 9 gives count 2, min 4, max 9.
      if (oldSum.dataIsAbsent() && newSum.dataIsAbsent())
      {
         return new LongTimeslicedValue(oldSum.getType(),
               oldSum.getStartTimestampInMillis(),
               newSum.getStopTimestampInMillis(),
               null,
               true);
      }

      long dataPointCount = 0;
      long min = 0;
      long max = 0;
      long val = 0;

      if (oldSum.dataIsAbsent())
      {
         dataPointCount = newSum.getDataPointCount();
         min = newSum.getMinimum();
         max = newSum.getMaximum();
         val = newSum.getValue();
      }
      else
      {
         dataPointCount = oldSum.getDataPointCount();
         min = oldSum.getMinimum();
         max = oldSum.getMaximum();
         val = oldSum.getValue();
      }

      return new LongTimeslicedValue(oldSum.getType(),
            oldSum.getStartTimestampInMillis(),
            oldSum.getStopTimestampInMillis(),
            null,
            dataPointCount,
            false,
            val,
            min,
            max);
   }
}
