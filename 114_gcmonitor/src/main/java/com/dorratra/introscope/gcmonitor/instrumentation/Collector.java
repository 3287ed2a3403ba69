package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

/**
 * A collector of GC event data that reports through the agent's accumulators.
 */
public interface Collector {

	/**
	 * Starts collecting.
	 * @return false when this collector cannot collect (it is then not used)
	 */
	public boolean init();

	/**
	 * Records what was collected since the last call.
	 */
	public void publishMetricValues();

	/**
	 * Stops collecting and removes this collector's metrics.
	 */
	public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException;
}
