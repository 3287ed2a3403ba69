package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * Gathers the data of one metric over a period and hands it out as timesliced values when it is
 * harvested. GathererFactory picks the gatherer of a metric type.
 */
public interface IGatherer
{
	/**
	 * Harvests the gathered values and starts a new period at the given time.
	 */
	ATimeslicedValue[] IGatherer_harvestAndReset(long timeStampMS);

	ATimeslicedValue[] IGatherer_harvestAndReset(long timeStampMS, BlameStackSnapshot blameStack);

	/**
	 * Harvests the gathered values without starting a new period.
	 */
	ATimeslicedValue[] IGatherer_harvest(long timeStampMS);

	ATimeslicedValue[] IGatherer_harvest(long timeStampMS, BlameStackSnapshot blameStack);

	void IGatherer_reset(long timeStampMS);

	/**
	 * Combines an aggregate value of the same type into the gathered data.
	 */
	void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException;

	/**
	 * Drops the gathered data: the gatherer is as new and its data is absent.
	 */
	void IGatherer_reinitialize();

	int IGatherer_getESETypeCookie();

	/**
	 * Whether the gatherer forms one aggregate out of several data points.
	 */
	boolean IGatherer_canCombineData();

	/**
	 * Whether there was new data within the given number of harvests.
	 */
	boolean IGatherer_hasNewData(int timeslices);

	long IGatherer_getStartTimestamp();

	/**
	 * Marks the data of the given snapshot as present, so that it is reported even with no data
	 * points.
	 */
	void forceToExist(BlameStackSnapshot blameStack);

	/**
	 * As IGatherer_acceptAggregateTimeslicedValue, without locking, for a gatherer that one
	 * thread uses alone.
	 */
	void acceptValueNonSync(IMetricDataValue dataValue) throws IncompatibleTypesException;

	/**
	 * Harvests the one value of the period and starts anew with absent data, without locking.
	 */
	IMetricDataValue harvestAndReinitializeNonSync(long timeStampMS);

	/**
	 * Harvests the one value of the period, without locking; the gatherer is not used again.
	 */
	IMetricDataValue harvestAndAbandonNonSync(long timeStampMS);
}
