/*
 * Maps each publish overload to an agent data accumulator fetched by metric name from the agent's
 * DataAccumulatorFactory on every call: long and int values set a fluctuating counter to the
 * latest value, and strings are added to an every-event string accumulator. Nothing is cached
 * here, so each publish repeats the factory lookup.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;

/**
 * Publishes the GC monitor's values as agent metrics: numbers as fluctuating counters (the current
 * value), texts as string metrics.
 */
public class AgentMetricPublisher implements MetricPublisher {

	private final IAgent fAgent;

	public AgentMetricPublisher(IAgent agent) {
		fAgent = agent;
	}

	public DataAccumulatorFactory getAccumulatorFactory() {
		return fAgent.IAgent_getDataAccumulatorFactory();
	}

	public void publish(String metricName, long value) {
		getAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(metricName).ILongCounterDataAccumulator_setValue(value);
	}

	public void publish(String metricName, String value) {
		getAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName).IStringEveryEventDataAccumulator_addString(value);
	}

	public void publish(String metricName, int value) {
		getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerCounterDataAccumulator_setValue(value);
	}
}
