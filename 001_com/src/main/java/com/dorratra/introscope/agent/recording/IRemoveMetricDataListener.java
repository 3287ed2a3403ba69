package com.dorratra.introscope.agent.recording;

/**
 * Receives requests to remove the metrics that a filter matches. The three-argument overload takes
 * no counter-reset flag. It is separate from the update timestamp setter.
 */
public interface IRemoveMetricDataListener
{
	/**
	 *
	 * @param commandType command type
	 * @param toBeRemoved filter of metrics to remove
	 * @param matchSize number of metrics to remove 
	 * @param fResetCounters whether to reset counters
	 */
	public abstract void removeMetricData(
		final int commandType,
		final MetricExclusionFilter toBeRemoved,	
		final int matchSize,
		boolean fResetCounters);

	/**
	 *
	 * @param commandType command type
	 * @param toBeRemoved filter of metrics to remove
	 * @param matchSize number of metrics to remove 
	 */
	public abstract void removeMetricData(
		final int commandType,
		final MetricExclusionFilter toBeRemoved,	
		final int matchSize);
	
	/**
	 * Sets the update timestamp.
	 * @param timestamp the update timestamp
	 */
	public abstract void setUpdateTimestamp(long timestamp);

}
