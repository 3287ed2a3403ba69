package com.dorratra.introscope.spec.server.beans.metricdata;

/**
 * The value of a metric over one time slice: its period, type, how many data points formed it,
 * and the value itself in the forms a reader asks for. The timesliced values of the stat package
 * are the implementations.
 */
public interface IMetricDataValue
{
	long getStartTimestampInMillis();

	long getStopTimestampInMillis();

	/**
	 * The metric type cookie of the value.
	 */
	int getType();

	long getDataPointCount();

	boolean hasDataPoints();

	/**
	 * Whether the slice holds no data (a hole), as opposed to data of value zero.
	 */
	boolean dataIsAbsent();

	String getValueAsString();

	/**
	 * The value as a double, or the given default for a value that is not numerical.
	 */
	double getValueAsDouble(double defaultValue);

	double getMaxAsDouble(double defaultValue);

	double getMinAsDouble(double defaultValue);
}
