/*
 * Constant gatherers harvest one value built by the subclass's doConstantHarvest and wrap it in a
 * one-element array. Reset only moves the start timestamp, reinitialize does nothing, and
 * IGatherer_hasNewData always answers true, so such a gatherer is never reported as abandoned.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public abstract class AConstantGatherer extends AGatherer
{
	protected AConstantGatherer(int typeCookie, long startTimestampInMillis)
	{
		super(typeCookie, startTimestampInMillis);
		Assertion.wilyAssert(false);
	}

	protected final ATimeslicedValue[] doHarvest(long timestampMS, BlameStackSnapshot passedSnapshot)
	{
		ATimeslicedValue singleValue = harvestSingleValue(timestampMS, passedSnapshot);

		return new ATimeslicedValue[] {singleValue};
	}

	protected final void doReset(long newTimeStampMS)
	{
	   resetStartTimestamp(newTimeStampMS);
	}

	protected final void doReinitialize()
	{
		// There isn't anything to be done for reinitializing
	}

   /**
    * Synchronized, so the lock is taken here even when the call comes from the NonSync harvest
    * methods below.
    */
   public final synchronized ATimeslicedValue harvestSingleValue(long timestampMS, BlameStackSnapshot passedSnapshot)
   {
      return doConstantHarvest(timestampMS, passedSnapshot);
   }

   protected abstract ATimeslicedValue doConstantHarvest(long timestampMS, BlameStackSnapshot passedSnapshot);

	public final boolean IGatherer_canCombineData()
	{
	   return true;
	}

   /**
    * Unlike the combining version, data is not marked absent after the reset, and
    * changeMetricDataState is not run.
    */
   public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimestampMS)
   {
      ATimeslicedValue singleValue = harvestSingleValue(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

      reset(harvestTimestampMS);

      return singleValue;
   }

   public IMetricDataValue harvestAndAbandonNonSync(long harvestTimestampMS)
   {
      ATimeslicedValue singleValue = harvestSingleValue(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

      return singleValue;
   }
   
   
   /**
    * Ignores the timeslice limit and stores nothing.
    */
   public boolean IGatherer_hasNewData(int timeslices)
   {  
      return true;
   }


}
