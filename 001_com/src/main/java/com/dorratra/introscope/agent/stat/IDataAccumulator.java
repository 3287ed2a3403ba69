package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * Records the data of one metric into its gatherer, which the harvest reads. Accumulators are
 * made, cached and tracked by the DataAccumulatorFactory.
 */
public interface IDataAccumulator
{
    AgentMetric IDataAccumulator_getMetric();

    IGatherer IDataAccumulator_getGatherer();

    boolean IDataAccumulator_isConstant();

    /**
     * A shut-off accumulator is skipped by the harvest; it can be switched back on.
     */
    boolean IDataAccumulator_isShutOff();

    void IDataAccumulator_setShutOff(boolean isShutOff);

    /**
     * Whether the metric had data within the given number of time slices.
     */
    boolean IDataAccumulator_hasNewData(int timeslices);

    /**
     * Makes the metric report (with zero data) under the given snapshot even before any data is
     * recorded.
     */
    void forceMetricToExist(BlameStackSnapshot blameStack);

    boolean isRemoved();

    /**
     * Marks the accumulator as removed; a removed accumulator is not handed out again.
     */
    void setRemoval();
}
