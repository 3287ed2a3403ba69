package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * The stall counter of a stack element together with the blame stack it was taken for.
 */
public interface IIntegerFluctuatingCounterDataAccumulatorWrapper {

	IIntegerFluctuatingCounterDataAccumulator getAccumulator();

	BlameStackSnapshot getSnapshot();
}
