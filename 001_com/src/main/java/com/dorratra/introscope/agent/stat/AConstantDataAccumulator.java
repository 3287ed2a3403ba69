/*
 * Marks accumulators whose gatherer holds one fixed value; isConstant is final and true, and each
 * subclass supplies its own gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IGatherer;

abstract class AConstantDataAccumulator extends ADataAccumulator
{
    public AConstantDataAccumulator(AgentMetric aAgentMetric, IGatherer aGatherer)
    {
        super(aAgentMetric, aGatherer);
    }

    public final boolean IDataAccumulator_isConstant()
    {
        return true;
    }

    /**
     * Takes no arguments, so it overloads rather than overrides the inherited time-slice version,
     * which still asks the gatherer.
     */
    public boolean IDataAccumulator_hasNewData()
    {
        return true;
    }
}
