/*
 * Feeds interval-counter data for one agent metric into a gatherer chosen per blame stack
 * snapshot. Every public method ends in a private helper. That helper casts the base class's
 * gatherer for the snapshot to IntervalCounterGatherer and forwards the count. The overloads
 * without a snapshot pass BlameStackSnapshot.kEmptyBlameStackSnapshot instead.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntervalCounterGatherer;
import com.dorratra.wilyassert.Assertion;

/**
 * Implement ILongIntervalCounterDataAccumulator
 */
final class LongIntervalCounterDataAccumulator extends AChangingDataAccumulator implements
		ILongIntervalCounterDataAccumulator {

	/**
	 * Class Constructor.
         * 
	 * 
         * @param attribute 
	 * @wily.methodinfo.tracer.disabled
	 */
	public LongIntervalCounterDataAccumulator(AgentMetric attribute) {
		super(attribute);
                // The null check has to follow super(attribute), because the superclass
                // constructor call must come first. A null attribute is therefore handed to the
                // superclass before this assertion runs.
                Assertion.wilyAssert(attribute != null);
	}
	
        /**
         * The cast assumes the base class supplies an IntervalCounterGatherer for this snapshot.
         * Any other gatherer type fails here with ClassCastException.
         */
        private IntervalCounterGatherer getIntervalCounterGatherer(BlameStackSnapshot snapshot) {
                return (IntervalCounterGatherer) getUnderlyingGatherer(snapshot);
        }
	@Override
	public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
		ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}
        @Override
	public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount) {
		ILongIntervalCounterDataAccumulator_addBatchIncidents(incidentCount, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}
        @Override
	public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint) {
		ILongAggregatingDataAccumulator_recordDataPoint(dataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}
        @Override
        public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot) {
                getIntervalCounterGatherer(snapshot).addSingleIncident();
        }
        @Override
	public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount, BlameStackSnapshot snapshot) {
                getIntervalCounterGatherer(snapshot).addBatchIncidents(incidentCount);
        }
        @Override
	public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint,
		BlameStackSnapshot snapshot) {
		// A data point is added as a batch of incidents, so recording 5 raises the interval count
		// by five, the same as five single incidents.
		getIntervalCounterGatherer(snapshot).addBatchIncidents(dataPoint);
	}

}
