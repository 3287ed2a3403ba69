package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * Template for all gatherers. Public entry points lock or not as their names say, then delegate to
 * the do* hooks. This class also tracks whether data is present and how long no new data has
 * arrived.
 */
public abstract class AGatherer implements IGatherer
{
	/** The ESE cookie identifying what kind of gatherer this is.  This is simply the concatenation of the
	 * ESE type's value and how it gets treated when flushed */
	private int fESETypeCookie;

	/** The timestamp at which the current gathering period started */
	private long fGatherStartTimestampInMillis;

	/** Whether or not we know *explicitly* that data is present or absent
	 * If zero new data points have been combined into the gatherer this essentially equals "absent" */
	private boolean fDataPresent;

	/** Has new data been added to the gatherer since the last clock cycle? */
	private boolean fIsNewData;

	/** How many consecutive clock cycles has there been no new data? */
	private int fMetricDataRemovedInterval;

	/**
   * How many consecutive clock cycles without new data are allowed
   * before IGatherer_hasNewData() returns false (i.e. the gatherer is considered
   * abandoned)
   */
	private int fMetricExplosionNumberOfTimeSlicesForRemoval = 180000;

	protected AGatherer(int typeCookie, long timeStampMS)
	{
		fESETypeCookie = typeCookie;
		fGatherStartTimestampInMillis = timeStampMS;
		fMetricDataRemovedInterval = 0;
	}

	public final int getESETypeCookie()
	{
		return fESETypeCookie;
	}

	public final long getStartTimestampInMillis()
	{
		return fGatherStartTimestampInMillis;
	}

	protected final void resetStartTimestamp(long newTimeStampMS)
	{
		fGatherStartTimestampInMillis = newTimeStampMS;
	}

	public final synchronized void acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException
	{
	   // Null and absent aggregates are ignored entirely, and the present flag is left as it was.
	   if ((newAggregate != null) && (!newAggregate.dataIsAbsent()))
	   {
	      doAcceptAggregateTimeslicedValue(newAggregate);
	      noteDataIsPresent();
	   }
	}
	
	public final void acceptValueNonSync(IMetricDataValue newValue) throws IncompatibleTypesException
	{
		
		// newValue must not be null. Absent values are dropped without touching the present flag.
		if (! newValue.dataIsAbsent())
		{
			doAcceptAggregateTimeslicedValue(newValue);
			
			//set the DataPresent flag
			fDataPresent = true;
		}
		//if absent then do nothing
	}
	

	/** Getter for whether data is present or absent; see javadoc for fDataPresent */
	protected final boolean isDataPresent()
	{
		return fDataPresent;
	}

	/** Getter for whether data is absent or present; see javadoc for fDataPresent */
	protected final boolean isDataAbsent()
	{
		return !fDataPresent;
	}

	protected final void noteDataIsPresent()
	{
		fDataPresent = true;
	}

	protected final void noteDataIsAbsent()
	{
		fDataPresent = false;
	}

	/**
	 * Harvests the gathered values and then resets the gatherer to start at the given time.
	 */
	public final synchronized ATimeslicedValue[] harvestAndReset(
			long timeStampMS,
			BlameStackSnapshot passedSnapshot
	)
	{
	   // Harvest must come before reset, because reset clears the state the harvest reads. Reset
	   // also moves the start to timeStampMS, so the next period begins where this one ended.
	   ATimeslicedValue[] timeslicesToReturn = harvest(timeStampMS, passedSnapshot);
	   reset(timeStampMS);

	   return timeslicesToReturn;
	}

	public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimestampMS)
	{
		ATimeslicedValue[] singleValue = harvest(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

		reset(harvestTimestampMS);

		noteDataIsAbsent();

		// Only the first timeslice of the harvest is returned.
		return singleValue[0];
	}

	public IMetricDataValue harvestAndAbandonNonSync(long harvestTimestampMS)
	{
		ATimeslicedValue[] singleValue = harvest(harvestTimestampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);

		return singleValue[0];
	}

	protected final ATimeslicedValue[] harvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
	{
      // Each harvest counts as one clock cycle for the abandonment check. Harvesting twice in a
      // cycle advances the idle count twice.
      changeMetricDataState();
		return doHarvest(timeStampMS, passedSnapshot);
	}

	protected final void reset(long newTimeStampMS)
	{
		doReset(newTimeStampMS);
	}

	public final synchronized void reinitialize()
	{
		doReinitialize();

		noteDataIsAbsent();
	}

	protected final void reinitializeNonSync()
	{
		doReinitialize();

		noteDataIsAbsent();
	}

	protected abstract void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate) throws IncompatibleTypesException;

	protected abstract ATimeslicedValue[] doHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot);

	protected abstract void doReset(long newTimeStampMS);

	protected abstract void doReinitialize();

	public String toString()
	{
	   return "[" + super.toString() + "|type: 0x" + Integer.toHexString(fESETypeCookie) + ", absent: " + isDataAbsent() + ", starttime: " + getStartTimestampInMillis() + "]";
	}

	//**** these methods delegate
	public final ATimeslicedValue[] IGatherer_harvestAndReset(long timeStampMS)
	{
		return harvestAndReset(timeStampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}
	public final ATimeslicedValue[] IGatherer_harvestAndReset(long timeStampMS, BlameStackSnapshot passedSnapshot)
	{
		return harvestAndReset(timeStampMS, passedSnapshot);
	}

	public final synchronized ATimeslicedValue[] IGatherer_harvest(long timeStampMS)
	{
		return harvest(timeStampMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}
	public final synchronized ATimeslicedValue[] IGatherer_harvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
	{
		return harvest(timeStampMS, passedSnapshot);
	}

	public final synchronized void IGatherer_reset(long newTimeStampMS)
	{
		reset(newTimeStampMS);
	}

	public final void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newValue) throws IncompatibleTypesException
	{
		acceptAggregateTimeslicedValue(newValue);
	}

	public final void IGatherer_reinitialize()
	{
		reinitialize();
	}

	public final int IGatherer_getESETypeCookie()
	{
		return getESETypeCookie();
	}

	/** Can this gatherer accept multiple timesliced points (and form an aggregate timeslice on those points)? */
	public boolean IGatherer_canCombineData()
	{
	   return false;
	}

	/** Marks data as present for this gatherer. */
	public void forceToExist(BlameStackSnapshot passedSnapshot)
   {
	   noteDataIsPresent();
   }

   public void changeMetricDataState()
   {
      // New data since the last harvest zeroes the idle count and clears the flag; otherwise the
      // idle count grows by one. For example, three harvests with no new points in between leave
      // it at 3. A fresh gatherer starts with the flag false, so it counts idle cycles from its
      // first harvest.
      if (fIsNewData)
      {
         if (fMetricDataRemovedInterval > 0)
         {
            fMetricDataRemovedInterval = 0;
         }
         fIsNewData = false;
      }
      else
      {
         fMetricDataRemovedInterval++;
      }
   }

   /**
    * Has new data been added to the gatherer since the last clock cycle?
    * In addition, if there has been no data added to a gatherer for more than
    * the given number of clock cycles, then it is considered abandoned
    * and will return false.
    */
   public boolean IGatherer_hasNewData(int timeslices) 
   {  
      // The stored threshold is replaced by whatever the caller passes, and that value then
      // applies to all later checks.
      if(timeslices != fMetricExplosionNumberOfTimeSlicesForRemoval)
      {
        fMetricExplosionNumberOfTimeSlicesForRemoval = timeslices;   
      }
      
      // new data since the last cycle means the metric is still in use
      if (fIsNewData)
      {
         return true;
      }

      // if there has been no data for a while then it has been abandoned ...
      if (fMetricDataRemovedInterval > fMetricExplosionNumberOfTimeSlicesForRemoval)
      {
         // The idle count must strictly exceed the threshold. With 180000, the 180001st
         // consecutive idle harvest is the first to return false.
         return false;
      }

      // ... or it is still good (still has new data hope)
      return true;
   }

   public long IGatherer_getStartTimestamp()
   {
   	return getStartTimestampInMillis();
   }

   protected final void newDataPointsReceived()
   {
      // Only sets the flag. The idle count is cleared at the next harvest, not here.
      if (!fIsNewData)
      {
         fIsNewData = true;
      }
   }

}
