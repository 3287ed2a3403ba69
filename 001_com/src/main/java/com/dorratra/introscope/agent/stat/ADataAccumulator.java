/*
 * Base state for every accumulator: the metric it reports, the gatherer that collects its data,
 * and two volatile flags for shut-off and removal. Identity is by metric alone, so equals and
 * hashCode agree, and two accumulators for the same metric act as the same key in a map or set.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

abstract class ADataAccumulator implements IDataAccumulator
{
    private final AgentMetric fAttribute;
    private final IGatherer fGatherer;
    /**
     * Volatile so a flag written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean fIsShutOff;
    /**
     * Starts false by default, and only setRemoval writes it, so once set it stays true.
     */
    private volatile boolean fIsRemoved;

    public ADataAccumulator(AgentMetric anAttribute, IGatherer theGatherer)
    {
        fAttribute = anAttribute;
        fGatherer = theGatherer;
        fIsShutOff = false;
    }

    final protected AgentMetric getAgentMetric()
    {
        return fAttribute;
    }

    final protected IGatherer getGatherer()
    {
        return fGatherer;
    }

    public final AgentMetric IDataAccumulator_getMetric()
    {
        return getAgentMetric();
    }

    public final IGatherer IDataAccumulator_getGatherer()
    {
        return getGatherer();
    }

    public boolean IDataAccumulator_isConstant()
    {
        return false;
    }

    public boolean IDataAccumulator_isShutOff()
    {
        return fIsShutOff;
    }

    public void IDataAccumulator_setShutOff(boolean aIsShutOff)
    {
        fIsShutOff = aIsShutOff;
    }

    public final int hashCode()
    {
        return fAttribute.hashCode();
    }

    public final boolean equals(Object aObject)
    {
        // The check is against the base class, so accumulators of different subclasses with equal
        // metrics compare equal; null fails instanceof and yields false.
        if (aObject instanceof ADataAccumulator)
        {
            ADataAccumulator acc = (ADataAccumulator) aObject;
            return this.fAttribute.equals(acc.fAttribute);
        }

        return false;
    }

    public void forceMetricToExist(BlameStackSnapshot aBlameStackSnapshot)
    {
        getGatherer().forceToExist(aBlameStackSnapshot);
    }

    public boolean IDataAccumulator_hasNewData(int someTimeSlices)
    {
        return IDataAccumulator_getGatherer().IGatherer_hasNewData(someTimeSlices);
    }

    public boolean isRemoved()
    {
        return fIsRemoved;
    }

    public void setRemoval()
    {
        fIsRemoved = true;
    }
}
