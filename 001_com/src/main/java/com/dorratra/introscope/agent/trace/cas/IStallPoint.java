package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * The stall watch of one thread: the stack element it currently watches and when it last
 * reported that element as stalled.
 */
public interface IStallPoint {

	/**
	 * Sets the element to watch; null stops watching.
	 */
	void setInvocationData(IStackElement data);

	/**
	 * Sets when the watched element was last reported as stalled; 0 makes the next check measure
	 * from the element's start.
	 */
	void updateLastReportedStallTime(long time);
}
