package com.dorratra.introscope.agent.trace.cas;

/**
 * Gathers the data points of one metric: a value with its data point count, minimum and maximum,
 * and the time of the last data point.
 */
public interface IGathererElement {

	/**
	 * Adds a data point to the gathered value.
	 */
	void combineValue(long value);

	/**
	 * Records the time of a data point.
	 */
	void combineTime(long time);

	/**
	 * Replaces the gathered value by a data point.
	 */
	void setValue(long value);

	long getValue();

	long getCount();

	long getMinimum();

	long getMaximum();

	/**
	 * Adds the data of the other element to this one.
	 */
	void merge(IGathererElement other);

	/**
	 * A new empty element of the same kind.
	 */
	IGathererElement getInstance();

	void reset();

	/**
	 * One step up of the value, as a data point at the given time.
	 */
	void increase(long startTime);

	void increase(long endTime, long startTime);

	/**
	 * One step down of the value, as a data point at the given time.
	 */
	void decrease(long startTime);

	void decrease(long endTime, long startTime);
}
