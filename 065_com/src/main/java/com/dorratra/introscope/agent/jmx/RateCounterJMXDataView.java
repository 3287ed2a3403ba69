package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Implementation of IJMXDataView specific to processing a long value.
 */
public final class RateCounterJMXDataView extends AJMXDataView {

    /**
     * The encapsulated accumulator.
     */
    private ILongIntervalCounterDataAccumulator fAccumulator;

    /**
     * A stored value to do difference on an interval basis.
     */
    private long fPreviousValue;

    /**
     * The full Introscope metric name.
     */
    private String fFullIntroscopeMetricName;

    /**
     * A stored value that holds the differential value used to update the metric during
     * each poll from the server.
     */
    private long fPreviousDeltaValue;

    /**
     * Constructs an IJMXDataView that monitors/updates the given JMX MBean attribute using the provided Introscope
     * metric name.
     * 
     * @param agent
     *            The associated <code>IAgent</code>.
     * @param on
     *            The <code>ObjectName</code> of the source MBean.
     * @param server
     *            The <code>MBeanServer</code> that this MBean is registered.
     * @param attributeName
     *            The name of the bean attribute to monitor and update.
     * @param fullIntroscopeMetricName
     *            The full Introscope metric name to use.
     */
    public RateCounterJMXDataView(final IAgent agent, final ObjectName on, final MBeanServer server,
            final String attributeName, final String fullIntroscopeMetricName) {

        super(agent, on, server, attributeName);

        fFullIntroscopeMetricName = fullIntroscopeMetricName;
        // Starting at 0 means the first update reports the whole current counter value as its
        // delta.
        fPreviousValue = 0;
        fPreviousDeltaValue = 0;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doUpdate(java.lang.Object)
     * @param currentValue
     *            The current value as returned by the MBeanServer for the attribute being viewed (monitored).
     */
    protected void doUpdate(final Object currentValue) throws BadlyFormedNameException, ConflictingTypesException,
            AccumulatorAlreadyExistsException {

        Number numberValue;

        if (currentValue instanceof Attribute) {

            Attribute att = (Attribute) currentValue;
            numberValue = (Number) att.getValue();
        } else {

            numberValue = (Number) currentValue;
        }

        // Produce a differential value using the new and old to post on the agent
        long longValue = numberValue.longValue();
        // Previous 100 and current 130 give a delta of 30.
        long deltaValue = longValue - fPreviousValue;

        ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator) getAccumulator(true);
        // The baseline fPreviousValue is advanced only inside this branch.
        if (accumulator != null) {
            // With reset detection enabled, a drop in the counter is treated as an MBean reset
            if (JMXDelegatingService.sIsJMXRateCounterResetEnabled) {

                // A drop means the counter restarted. Instead of a negative amount, the larger of
                // the last normal delta and the new raw value is reported. Previous 500 with last
                // delta 40, now 25: reports 40. Now 60 instead: reports 60.
                if (deltaValue < 0) {

                    // Resetting has occured
                    accumulator.ILongIntervalCounterDataAccumulator_addBatchIncidents(Math.max(fPreviousDeltaValue,
                            longValue));
                } else {

                    // Only modify deltaValue,the value reporting to IntroScope,
                    // if MBean did not reset
                    accumulator.ILongIntervalCounterDataAccumulator_addBatchIncidents(deltaValue);
                    // Only non-negative deltas are remembered, so the reset fallback uses the last
                    // normal increment.
                    fPreviousDeltaValue = deltaValue;
                }
            } else {

                // Without reset detection a drop is reported as a negative delta.
                accumulator.ILongIntervalCounterDataAccumulator_addBatchIncidents(deltaValue);
            }

            getAgent().IAgent_getModuleFeedback().debug("Reporting interval: " + fFullIntroscopeMetricName);
            getAgent().IAgent_getModuleFeedback().debug(
                    new StringBuffer().append("New: ").append(longValue).append(" Old: ").append(fPreviousValue)
                            .append(" deltaValue: ").append(deltaValue).toString());

            // Set the new value
            fPreviousValue = longValue;
        }
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#getAccumulator(boolean)
     * @param forceCreate
     *            Whether to force creation of the accumulator
     * @return The data accumulator
     */
    protected IDataAccumulator getAccumulator(boolean forceCreate) throws BadlyFormedNameException,
            ConflictingTypesException, AccumulatorAlreadyExistsException {

        // Created once. After doDestroy clears it, the next update creates a new one while
        // fPreviousValue is kept.
        if (forceCreate && fAccumulator == null) {

            fAccumulator = getAgent().IAgent_getDataAccumulatorFactory()
                    .createLongIntervalCounterDataAccumulator(fFullIntroscopeMetricName);
        }

        return fAccumulator;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doDestroy()
     */
    protected void doDestroy() {

        try {

            if (fAccumulator != null) {

                getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(fAccumulator);
            }
        } finally {

            // Cleared in finally, so even if removal throws, the next getAccumulator(true) creates
            // a new accumulator.
            fAccumulator = null;
        }
    }

    /**
     * Returns the full Introscope metric name.
     * 
     * @return The metric name.
     */
    public String getFullMetricName() {

        return fFullIntroscopeMetricName;
    }
}
