package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface IAgentMetricCalculatorService
{

    /**
     * Takes one timeslice of metric data and returns the array to use instead.
     */
    AgentMetricData[] processTimeslice(AgentMetricData[] timeslice);

    AgentMetric[] computeDeadMetrics();

}
