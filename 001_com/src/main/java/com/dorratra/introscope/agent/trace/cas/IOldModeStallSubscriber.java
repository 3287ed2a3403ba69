package com.dorratra.introscope.agent.trace.cas;

/**
 * A stack element that reports its stalls the old way, to a stall counter of the component it
 * stalls in.
 */
public interface IOldModeStallSubscriber {

	/**
	 * The counter a stall of this element goes to, or null if none counts it.
	 * 
	 * @param isStalledItself
	 *            true if this element itself stalls, false if an element above it does
	 */
	IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator(boolean isStalledItself);
}
