/*
 * Routes set, increment, add and read operations on a long counter metric to a
 * LongMonotonicallyIncreasingCounterGatherer. The base class picks that gatherer for a blame stack
 * snapshot. Each operation has two forms. The form without a snapshot calls the snapshot form with
 * BlameStackSnapshot.kEmptyBlameStackSnapshot. The snapshot form fetches and casts the gatherer
 * through one private helper before forwarding the call. No counter state is kept here; the value
 * lives in the gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongMonotonicallyIncreasingCounterGatherer;

/**
 * Implement ILongMonotonicallyIncreasingCounterDataAccumulator
 */
final class LongMonotonicallyIncreasingCounterDataAccumulator extends AChangingDataAccumulator implements
		ILongMonotonicallyIncreasingCounterDataAccumulator {
	
	/**
	 * Class Constructor.
         * 
	 * 
         * @param attribute 
	 * @wily.methodinfo.tracer.disabled
	 */
	public LongMonotonicallyIncreasingCounterDataAccumulator(AgentMetric attribute) {
		super(attribute);
	}
	
        
        
        /**
         * Every snapshot overload goes through this cast. A gatherer of another type for the
         * snapshot therefore shows up as ClassCastException on the first call.
         */
        private LongMonotonicallyIncreasingCounterGatherer getLongMonotonicallyIncreasingCounterGatherer(BlameStackSnapshot snapshot) {
                return (LongMonotonicallyIncreasingCounterGatherer) getUnderlyingGatherer(snapshot);
        }

    @Override
        public void ILongCounterDataAccumulator_setValue(long value) {
                ILongCounterDataAccumulator_setValue(value, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        }

    @Override
        public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment() {
                ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
        }

    @Override
        public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int addend) {
                // The addend is an int, so one call can add at most Integer.MAX_VALUE; larger
                // steps need several calls or setValue.
                ILongMonotonicallyIncreasingCounterDataAccumulator_add(addend, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        }

    @Override
        public long ILongCounterDataAccumulator_getLongValue() {
                // Reads through the same empty-snapshot path that the other no-snapshot methods
                // write through.
                return ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
        }
	
        @Override
        public void ILongCounterDataAccumulator_setValue(long value, BlameStackSnapshot snapshot) {
                getLongMonotonicallyIncreasingCounterGatherer(snapshot).setValue(value);
        }

        @Override
        public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot snapshot) {
                getLongMonotonicallyIncreasingCounterGatherer(snapshot).increment();
        }

        @Override
        public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int addend, BlameStackSnapshot snapshot) {
                getLongMonotonicallyIncreasingCounterGatherer(snapshot).add(addend);
        }

        @Override
        public long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot snapshot) {
                return getLongMonotonicallyIncreasingCounterGatherer(snapshot).getLongValue();
        }

}
