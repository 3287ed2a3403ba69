package com.dorratra.introscope.agent.apmservices.client.sustainability;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

/**
 * Reports the services client's own figures (call times, metrics sent or registered) as agent
 * metrics under the given full name, e.g. "Agent Stats|Sustainability|APM Services Client|NASS:Number
 * of Metric Sent". Each name is a counter that shows the last value reported. Before the agent is
 * available, reports are dropped.
 */
public final class SustainabilityMetricReporter {

    private SustainabilityMetricReporter() {
    }

    public static void reportLongCounter(String metricName, long value) {
        DataAccumulatorFactory factory = getFactory();
        if (factory != null) {
            factory.safeGetLongFluctuatingCounterDataAccumulator(metricName).ILongCounterDataAccumulator_setValue(value);
        }
    }

    public static void reportIntCounter(String metricName, int value) {
        DataAccumulatorFactory factory = getFactory();
        if (factory != null) {
            factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerCounterDataAccumulator_setValue(value);
        }
    }

    private static DataAccumulatorFactory getFactory() {
        try {
            IAgent agent = AgentShim.getAgent();
            return agent == null ? null : agent.IAgent_getDataAccumulatorFactory();
        } catch (Exception e) {
            return null;
        }
    }
}
