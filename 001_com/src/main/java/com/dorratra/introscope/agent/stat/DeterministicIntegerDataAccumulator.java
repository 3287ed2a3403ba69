/*
 * Wraps a DeterministicIntegerGatherer built once in the constructor; callers push int arrays in
 * with addValues and poll hasDataRemaining, and both delegate directly to that single gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.DeterministicIntegerGatherer;
import com.dorratra.util.clock.MasterClock;

public final class DeterministicIntegerDataAccumulator extends ADataAccumulator implements IDeterministicIntegerDataAccumulator
{
    public DeterministicIntegerDataAccumulator(AgentMetric theAttribute)
    {
        // The gatherer is stamped with the clock time at construction and the metric's attribute
        // type; there is no per-snapshot gatherer lookup here.
        super(theAttribute, new DeterministicIntegerGatherer(theAttribute.getAttributeType(), MasterClock.currentTimeMillis()));
    }

    private DeterministicIntegerGatherer getDeterministicIntegerGatherer()
    {
        return (DeterministicIntegerGatherer) getGatherer();
    }

    public boolean IDeterministicDataAccumulator_hasDataRemaining()
    {
        return getDeterministicIntegerGatherer().hasDataRemaining();
    }

    public void IDeterministicIntegerDataAccumulator_addValues(int[] values)
    {
        getDeterministicIntegerGatherer().addValues(values);
    }
}
