/*
 * Counts a long value that only moves by deltas, routing each delta to a CumulativeCounterGatherer
 * chosen by blame stack snapshot; the one-argument form uses the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.CumulativeCounterGatherer;
import com.dorratra.wilyassert.Assertion;

public final class CumulativeCounterDataAccumulator extends AChangingDataAccumulator implements ICumulativeCounterDataAccumulator
{
    public CumulativeCounterDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        // The metric's attribute type must be a cumulative counter according to TypeInquisitor.
        Assertion.wilyAssert(TypeInquisitor.isCumulativeCounter(aAgentMetric.getAttributeType()));
    }

    public void ILongCounterDataAccumulator_addOnlyDelta(long aDelta)
    {
        ILongCounterDataAccumulator_addOnlyDelta(aDelta, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void ILongCounterDataAccumulator_addOnlyDelta(long aDelta, BlameStackSnapshot aBlameStackSnapshot)
    {
        getCumulativeCounterGatherer(aBlameStackSnapshot).addOnlyDelta(aDelta);
    }

    private CumulativeCounterGatherer getCumulativeCounterGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // The cast throws ClassCastException if the snapshot's gatherer is not a
        // CumulativeCounterGatherer.
        return (CumulativeCounterGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }
}
