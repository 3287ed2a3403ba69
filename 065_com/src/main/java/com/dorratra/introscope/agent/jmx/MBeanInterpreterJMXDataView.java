package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A virtual view that fans one MBean attribute out into one child view per interpreted value; the
 * group has no accumulator of its own.
 */
final class MBeanInterpreterJMXDataView extends AJMXDataView {

    private AJMXDataView[] values;

    private String introscopeMetricNameRoot;

    private MBeanInterpreter interpreter;
    
    private boolean fExcludeStringMetrics;

    private boolean fIncludeRateCounterMetrics;
    
    private final static String kExcludeStringMetricsPropKey =
        "introscope.agent.jmx.excludeStringMetrics";

    /**
     * Constructs an IJMXDataView that monitors/updates the given JMX MBean
     * attribute using the provided Introscope metric name.
     * 
     * @param agent
     *            The associated <code>IAgent</code>.
     * @param objectName
     *            The <code>ObjectName</code> of the source MBean.
     * @param server
     *            The <code>MBeanServer</code> that this MBean is registered.
     * @param attributeName
     *            The name of the bean attribute to monitor and update.
     * @param introscopeMetricNameRoot
     *            The full Introscope metric name to use.
     * @param interpreter
     *            The interpreter that will be used to handle the results
     * @param includeRateCounterMetrics
     *              flag indicating whether or not to include RateCounter Metrics
     * 
     */
    public MBeanInterpreterJMXDataView(final IAgent agent, final ObjectName objectName,
            final MBeanServer server, final String attributeName,
            final String introscopeMetricNameRoot, final MBeanInterpreter interpreter, boolean includeRateCounterMetrics) {

        super(agent, objectName, server, attributeName);

        this.introscopeMetricNameRoot = introscopeMetricNameRoot;
        this.interpreter = interpreter;
        // Read once at construction with true as the fallback, so later property changes do not
        // reach this view.
        fExcludeStringMetrics = agent.IAgent_getIndexedProperties()
        .getBooleanProperty(kExcludeStringMetricsPropKey, true);
        fIncludeRateCounterMetrics = includeRateCounterMetrics;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doUpdate(java.lang.Object)
     * @param currentValue
     *            The current value as returned by the MBeanServer for the
     *            attribute being viewed (monitored).
     */
    protected void doUpdate(final Object currentValue)
            throws BadlyFormedNameException, ConflictingTypesException,
            AccumulatorAlreadyExistsException {

        // Keys and paths are requested only until the child views exist; later calls ask for
        // values alone.
        boolean firstTime = (this.values == null);
        MBeanInterpreter.MetricGroupDefinition[] rawValues = 
            this.interpreter.retrieveValues(currentValue, firstTime);

        // The count across all groups sizes the flat child array, addressed by a running index
        // over groups, then leaves.
        int totalMetricCount = 0;
        if (rawValues != null) {
	        for (int i = 0; i < rawValues.length; ++i) {
	            totalMetricCount += rawValues[i].values.length;
	        }
        }

        // First time, populate the metricViews
        if (firstTime && rawValues != null) {

            this.values = new AJMXDataView[totalMetricCount];
            
            int valueII = -1;
            for (int valueGroupII = 0; valueGroupII < rawValues.length; valueGroupII++) {
                MBeanInterpreter.MetricGroupDefinition group = rawValues[valueGroupII];
                // Null path segments are skipped. Root "JMX|d", path {"Servlet", null, "Requests"}
                // and key "Count" give "JMX|d|Servlet|Requests:Count".
                String groupMetricName = this.introscopeMetricNameRoot;
                for (int parentNameII = 0; parentNameII < group.metricPath.length; parentNameII++) {
                    if (group.metricPath[parentNameII] != null) {
                        groupMetricName = groupMetricName + "|"
                                + group.metricPath[parentNameII];
                    }
                }
                for (int leafII = 0; leafII < group.values.length; leafII++) {
                    ++valueII;

                    String finalMetricName = groupMetricName + ":" + group.keys[leafII];
                    // Now, create the view for the given class.
                    AJMXDataView view;
                    try {
                        // The child's view type comes from the value's runtime class, so values
                        // must be non-null on this pass.
                        view = DataViewFactory.createView(getAgent(),
                                getSourceObjectName(), group.values[leafII].getClass()
                                        .getName(), group.keys[leafII],
                                getSourceServer(), finalMetricName,
                                fExcludeStringMetrics, fIncludeRateCounterMetrics);
                        getAgent().IAgent_getModuleFeedback().debug("Creating view with Final Metric Name ->" + finalMetricName);
                        values[valueII] = view;
                        getAgent().IAgent_getModuleFeedback().debug("Created view with Final Metric Name ->" + finalMetricName);
                    } catch (BadlyFormedNameException except) {
                        getAgent().IAgent_getModuleFeedback().debug("Error registering view", except);
                        // A failure leaves this slot empty and creation moves on to the next
                        // leaf; the error is only logged, not thrown.
                        continue;
                    } catch (ConflictingTypesException except) {
                        getAgent().IAgent_getModuleFeedback().debug("Error registering view", except);
                        continue;
                    } catch (AccumulatorAlreadyExistsException except) {
                        getAgent().IAgent_getModuleFeedback().debug("Error registering view", except);
                        continue;
                    }
                }
            }
        }

        // The groups and leaves are walked in the same order as at creation, so each value reaches
        // the view built for its position. This relies on the interpreter returning the same group
        // and value counts each time.
        int valueII = -1;
        if (this.values != null && rawValues != null) {

            for (int groupII = 0; groupII < rawValues.length; groupII++) {

                for (int leafII = 0; leafII < rawValues[groupII].values.length; leafII++) {

                    ++valueII;

                    // Slots with no view are skipped.
                    if (values[valueII] != null) {

                        this.values[valueII].doUpdate(rawValues[groupII].values[leafII]);
                    }
                }
            }
        }
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#getAccumulator()
     * @return The data accumulator
     */
    protected IDataAccumulator getAccumulator() {
        
        // The group posts nothing itself; each child view owns its own accumulator.
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#getAccumulator(boolean)
     * @param forceCreate
     *            Whether to force creation of the accumulator
     * @return The data accumulator
     */
    protected IDataAccumulator getAccumulator(boolean forceCreate) {

        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doDestroy()
     */
    protected void doDestroy() {

        // The array is dropped in finally even if a child's doDestroy throws, and the next update
        // then rebuilds all children.
        if (this.values != null) {
            try {

                for (int valueII = 0; valueII < this.values.length; valueII++) {

                    if (this.values[valueII] != null) {

                        this.values[valueII].doDestroy();
                    }
                }
            } finally {

                this.values = null;
            }
        }
    }

    /**
     * Indicates that this is a "virtual" IJMXDataView.
     * 
     * @return True.
     */
    protected boolean isVirtual() {

        // This type is always virtual since it only represents a logical group
        // of monitors (from the parent MBean)
        return true;
    }

    /**
     * Returns the full Introscope metric name.
     * 
     * @return The metric name.
     */
    public String getFullMetricName() {

        return "Group " + this.introscopeMetricNameRoot;
    }
}
