package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * A CumulativeCounterGatherer is fed the current value of a cumulative counter
 * and reports how much the counter has grown since the start of the current duration.
 **/
public class CumulativeCounterGatherer extends ACombiningGatherer {
	
	/**
	 * Cumulative value at the start of the current duration; each report is the current value
	 * minus this.
	 */
	private long durationStartCumulativeValue;
	
	//Current cumulative is needed to keep track of the course of the cumulative
	private long currentCumulativeValue;
	
	private boolean isFirstCall = true;
	

	public CumulativeCounterGatherer(int typeKey, long startTimestampInMillis) {
		super(typeKey, startTimestampInMillis);
		Assertion.wilyAssert(isFirstCall);
	}

	/**
	 * Moves the baseline to the last value seen, so the next duration counts growth from that
	 * point.
	 */
	protected void doResetCombiningGatherer(long timestampInMillis) {
		durationStartCumulativeValue = currentCumulativeValue;
	}

	/**
	 * The next addOnlyDelta call becomes a new baseline and reports nothing.
	 */
	protected void doReinitializeCombiningGatherer() {
		durationStartCumulativeValue = 0;
		isFirstCall = true;
	}

	protected ATimeslicedValue doCombiningHarvest(long endTimestampInMillis, BlameStackSnapshot blameStackSnapshot) {

		if (isDataAbsent()) {
			return new LongTimeslicedValue(
					getESETypeCookie(), getStartTimestampInMillis(), endTimestampInMillis, blameStackSnapshot, true);
		} else {
			// Every count field of the value carries the same delta.
			return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(),
					endTimestampInMillis, blameStackSnapshot,
					getDataPointCount(), false, getDataPointCount(), getDataPointCount(), getDataPointCount());
		}
	}

	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate) throws IncompatibleTypesException {
		addToDataPointCount(newAggregate.getDataPointCount());
	}
	
	/**
	 * The parameter curentValue in fact contains the current cumulative value 
	 * @param currentValue
	 */
	public synchronized void addOnlyDelta(long currentValue){
		
		// wrap is not allowed here
		
		if (isFirstCall){
			// we need the first call to set the baseline
			durationStartCumulativeValue = currentValue;
			isFirstCall = false;
		} else {
			// the decrement of a cumulative value is allowed, but means the monitored component has been reset.
			if (durationStartCumulativeValue > currentValue){
				// add nothing, consider it as a restart
				durationStartCumulativeValue = 0;
			} else{
				 // The count is replaced, not summed. With a baseline of 100, a value of 130 gives
				 // 30, and a later 150 in the same duration gives 50.
				 setDataPointCount(currentValue-durationStartCumulativeValue);	
				 newDataPointsReceived();
				 noteDataIsPresent();
			}
		}
		
		// This runs on every path, including the first call and a decrease, so the next reset
		// takes the latest value as the baseline.
		currentCumulativeValue = currentValue;
		
	}

}
