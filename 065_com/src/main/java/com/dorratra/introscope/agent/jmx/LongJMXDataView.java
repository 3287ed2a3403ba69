package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Implementation of IJMXDataView specific to processing
 * a long value.
 */
public final class LongJMXDataView extends AJMXDataView {

    /**
     * The encapsulated accumulator.
     */
    private ILongFluctuatingCounterDataAccumulator fAccumulator;

    /**
     * The full Introscope metric name.
     */
    private String fFullIntroscopeMetricName;
    
    /**
     * Variables required for SawSameValues
     */
    private long fLastValue = 0;
    /**
     * Between updates fCurrentValue holds the previous poll's value. Both fields start at 0, so a
     * first reading of 0 counts as a repeat.
     */
    private long fCurrentValue = 0;
    private boolean fWasSame = false;

    /**
     * Constructs an IJMXDataView that monitors/updates the given
     * JMX MBean attribute using the provided Introscope metric
     * name.
     * 
     * @param agent
     *            The associated <code>IAgent</code>.
     * @param on
     *            The <code>ObjectName</code> of the source MBean.
     * @param server
     *            The <code>MBeanServer</code> that this MBean
     *            is registered.
     * @param attributeName
     *            The name of the bean attribute to monitor
     *            and update.
     * @param fullIntroscopeMetricName
     *            The full Introscope metric name to use.
     */
    public LongJMXDataView(
            final IAgent agent,
            final ObjectName on,
            final MBeanServer server,
            final String attributeName,
            final String fullIntroscopeMetricName) {

        super(agent, on, server, attributeName);

        fFullIntroscopeMetricName = fullIntroscopeMetricName;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doUpdate(java.lang.Object)
     * @param currentValue The current value as returned by the
     *                     MBeanServer for the attribute being
     *                     viewed (monitored).
     */
    protected void doUpdate(final Object currentValue)
            throws BadlyFormedNameException,
                ConflictingTypesException,
                AccumulatorAlreadyExistsException {

        Number numberValue;

        if (currentValue instanceof Attribute) {

            Attribute att = (Attribute)currentValue;
            // The attribute value must be a Number; a null value fails at longValue() with a
            // NullPointerException.
            numberValue = (Number)att.getValue();
        } else {

            numberValue = (Number)currentValue;
        }

        long longValue = numberValue.longValue();
 
        // getAccumulator(true) creates the accumulator on first use, and creation errors propagate
        // out of doUpdate.
        ILongFluctuatingCounterDataAccumulator accumulator = getTypedAccumulator();   

        // The value history only advances when an accumulator exists, so a skipped update does not
        // enter the same-value comparison.
        if (accumulator != null) {
            //Tracing the SawSameValues functionality
            fLastValue = fCurrentValue;
            fCurrentValue = longValue;
       
            // Readings 5, 5, 7: the second sets the same-value flag and the third resets it.
            fWasSame = (fCurrentValue == fLastValue); //Tracing the SawSameValues functionality
            if (fWasSame) {
                setSawSameValue();
            } else {
                resetSawSameValue();
            }
            
            accumulator.ILongCounterDataAccumulator_setValue(longValue);
        } 
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#getAccumulator(boolean)
     * @param forceCreate Whether to force creation of the accumulator
     * @return The data accumulator
     */
    protected IDataAccumulator getAccumulator(boolean forceCreate)
            throws BadlyFormedNameException,
                   ConflictingTypesException,
                   AccumulatorAlreadyExistsException {

        // Created at most once and reused until doDestroy clears it.
        if (forceCreate && fAccumulator == null) {

            fAccumulator =
               getAgent().IAgent_getDataAccumulatorFactory()
                .createLongFluctuatingCounterDataAccumulator(fFullIntroscopeMetricName);
        }

        return fAccumulator;
    }

    /**
     * Get the typed accumulator.
     * @return The accumulator as a <code>ILongFluctuatingCounterDataAccumulator</code>
     * @throws BadlyFormedNameException for a badly formed name.
     * @throws ConflictingTypesException because of conflicting types.
     * @throws AccumulatorAlreadyExistsException if an accumulator already exisits.
     */
    private ILongFluctuatingCounterDataAccumulator getTypedAccumulator() 
                                          throws BadlyFormedNameException,
                                                 ConflictingTypesException,
                                                 AccumulatorAlreadyExistsException {
        return ((ILongFluctuatingCounterDataAccumulator)getAccumulator(true));
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doDestroy()
     */
    protected void doDestroy() {

        try {

            if (fAccumulator != null) {

                getAgent().IAgent_getDataAccumulatorFactory()
                    .removeDataAccumulator(fAccumulator);
            }
        } finally {

            // Cleared in finally, so even if removal throws, the next getAccumulator(true) creates
            // a new accumulator.
            fAccumulator = null;
        }
    }

    /**
     * Returns the full Introscope metric name.
     * @return The metric name.
     */
    public String getFullMetricName() {

        return fFullIntroscopeMetricName;
    }
}
