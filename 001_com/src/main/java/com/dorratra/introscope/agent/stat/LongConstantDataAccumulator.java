/*
 * Holds one long value fixed at creation in a LongConstantGatherer stamped with the creation time
 * and the metric's attribute type; both getters read it from there.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.LongConstantGatherer;
import com.dorratra.util.clock.MasterClock;

final class LongConstantDataAccumulator extends AConstantDataAccumulator implements ILongConstantDataAccumulator
{
    public LongConstantDataAccumulator(AgentMetric anAttribute, long aValue)
    {
        super(anAttribute, new LongConstantGatherer(anAttribute.getAttributeType(), MasterClock.currentTimeMillis(), aValue));
    }

    private LongConstantGatherer getLongConstantGatherer()
    {
        return (LongConstantGatherer) getGatherer();
    }

    public Object IConstantDataAccumulator_getValue()
    {
        // Autoboxes the long to a Long for the generic getter; for example 42L comes back as a
        // Long holding 42.
        return ILongConstantDataAccumulator_getLongValue();
    }

    public long ILongConstantDataAccumulator_getLongValue()
    {
        return getLongConstantGatherer().getLongValue();
    }
}
