package com.dorratra.introscope.agent.trace.cas;

/**
 * How a data point changes an element: combined into it, replacing it, or as one step up or down.
 */
public interface IUpdater {

	void update(IGathererElement element, long value, long startTime, long endTime);

	void update(IGathererElement element, long value, long time);
}
