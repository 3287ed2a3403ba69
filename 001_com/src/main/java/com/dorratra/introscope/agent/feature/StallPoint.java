package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;

/**
 * The stall watch of one thread: the stack element the stall check looks at for that thread, and
 * when a stall of it was last reported.
 */
public class StallPoint implements IStallPoint {

	private volatile IStackElement fData;

	private volatile long fLastReportedStallTime = 0;

	/**
	 * The watched element; null while none is.
	 */
	public IStackElement getData() {
		return fData;
	}

	public void setInvocationData(IStackElement data) {
		fData = data;
	}

	/**
	 * 0 while no stall of the watched element was reported.
	 */
	public long getLastReportedStallTime() {
		return fLastReportedStallTime;
	}

	public void updateLastReportedStallTime(long time) {
		fLastReportedStallTime = time;
	}
}
