/*
 * Holds one int value fixed when it is created, stored in an IntegerConstantGatherer stamped with
 * the creation time; both getters read it back from that gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IntegerConstantGatherer;
import com.dorratra.util.clock.MasterClock;

final class IntegerConstantDataAccumulator extends AConstantDataAccumulator implements IIntegerConstantDataAccumulator
{
    public IntegerConstantDataAccumulator(AgentMetric anAttribute, int aValue)
    {
        super(anAttribute, new IntegerConstantGatherer(anAttribute.getAttributeType(), MasterClock.currentTimeMillis(), aValue));
    }

    private IntegerConstantGatherer getIntegerConstantGatherer()
    {
        return (IntegerConstantGatherer) getGatherer();
    }

    public Object IConstantDataAccumulator_getValue()
    {
        // Autoboxes the int to an Integer so callers of the generic getter get an object; for
        // example 7 comes back as an Integer holding 7.
        return IIntegerConstantDataAccumulator_getIntegerValue();
    }

    public int IIntegerConstantDataAccumulator_getIntegerValue()
    {
        return getIntegerConstantGatherer().getIntValue();
    }
}
