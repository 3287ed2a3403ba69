package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * Base of the accumulators whose value changes. The gatherer is a BlameHandlingGatherer of the
 * metric's type: each blame stack snapshot records into a gatherer of its own, the empty
 * snapshot into the default one.
 */
abstract class AChangingDataAccumulator extends ADataAccumulator
{
    public AChangingDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric, new BlameHandlingGatherer(aAgentMetric.getAttributeType(), aAgentMetric));
    }

    /**
     * The gatherer that records the data of the given snapshot.
     */
    protected final IGatherer getUnderlyingGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        return ((BlameHandlingGatherer) getGatherer()).getGathererForBlameStackSnapshot(aBlameStackSnapshot);
    }
}
