package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.metric.calculator.CalculatorSet;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.Module;

public interface IAgentMetricCalculatorService
{

    /**
     * Takes one timeslice of metric data and returns the array to use instead.
     */
    AgentMetricData[] processTimeslice(AgentMetricData[] timeslice);

    AgentMetric[] computeDeadMetrics();

    /**
     * Adds a set of calculators that is run over every later timeslice.
     */
    void addCalculatorSet(CalculatorSet calcSet);

    /**
     * @return the feedback module of the calculator service
     */
    Module getModule();

}
