/*
 * Limits how many JMX metrics are reported, using a positive limit from the agent configuration
 * that is kept live through a hot configuration property. getInstance creates one shared instance,
 * whose constructor sets the default, creates the clamp status accumulator and then reads the
 * configuration. isClampHit compares the inherited metric counter with the limit and publishes 1
 * or 0 to a sustainability metric when those metrics are enabled. A new property value resets the
 * counter and the warning state, so reporting is no longer clamped.
 */
package com.ca.apm.agent.jmxclient.api;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.clamp.GenericClamp;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Clamp for controlling the usage of the jmx system.
 * The limit is read from the introscope.agent.remotejmx.clamp property.
 */
public class JmxClamp extends GenericClamp {

    /**
     * Fallback limit of 500, used when the property is missing, cannot be parsed, or is not
     * positive.
     */
    private Integer clampDefaultValue;
    private AtomicInteger jmxClamp;
    private volatile PositiveIntegerConfigurationProperty jmxClampProperty;
    private static JmxClamp instance;
    private boolean isClampHit;
    private final String clampStatusMetric = "Agent Stats|Sustainability|Remote JMX Clamp:Clamp Status";
    private IIntegerFluctuatingCounterDataAccumulator clampAccumulator;

    /**
     * Creates a instance with IAgent interface.
     *
     * @param agent IAgent for agent
     */
    private JmxClamp(IAgent agent) {
        super(agent);
        jmxClamp = new AtomicInteger();
        clampDefaultValue = 500;
        isClampHit = false;
        // The default and the accumulator are set before initializeClamp runs, because it reads
        // the default and registers the property whose updates publish through the accumulator.
        clampAccumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(clampStatusMetric);

        initializeClamp();
    }

    @Override
    protected void initializeClamp() {
        try {
            // A missing property also makes parseInt throw NumberFormatException, so absent and
            // non-numeric values both fall back to 500. For example, "abc" gives 500, and "-3"
            // parses to -3 but is replaced by 500 below.
            jmxClamp.set(Integer.parseInt(agent.IAgent_getConfigurationManager().getProperty("introscope.agent.remotejmx.clamp")));
        }
        catch (NumberFormatException nfe) {
            jmxClamp.set(clampDefaultValue);
        }

        jmxClampProperty = new PositiveIntegerConfigurationProperty("introscope.agent.remotejmx.clamp", clampDefaultValue, "", agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object value) {
                // Each configuration change is routed to setClamp, which applies the new limit and
                // resets the clamp state.
                Integer temp = (Integer) value;
                JmxClamp.this.setClamp(temp);
            }
        };

        if(isClampValueValid(jmxClamp.get())) {
            jmxClamp.set(jmxClamp.get());
        }
        else {
            log("JMX clamp is set to an invalid value of 0 or less, retaining default value of " + clampDefaultValue, 'd');
            jmxClamp.set(clampDefaultValue);
        }
        // Registering the property with the configuration manager is what lets later changes reach
        // the overridden set.
        agent.IAgent_getConfigurationManager().add(jmxClampProperty, true);
    }

    @Override
    protected boolean isClampValueValid(int clamp) {
        return clamp > 0;
    }

    @Override
    public boolean isClampHit() {
        // The limit is inclusive: with a limit of 500, the clamp is hit once the inherited counter
        // reaches 500, not 501.
        isClampHit = metricCounter.get() >= jmxClamp.get();
        updateSustainabilityMetric();
        return isClampHit;
    }

    /**
     * Zeroes the counter and clears the warning flag, so counting and the one-time warning start
     * over under the new limit.
     */
    private void setClamp(int newClampValue) {
        jmxClamp.set(newClampValue);
        isClampHit = false;
        metricCounter.set(0);
        hasWarned = false;

        updateSustainabilityMetric();

        log("JMX clamp is set to a new value of " + newClampValue, 'd');
        log("JMX metrics are now unclamped", 'i');
    }

    /**
     * Creates the single instance on the first call; the agent passed on later calls is ignored.
     */
    public static JmxClamp getInstance(IAgent agent) {
        if(instance == null) {
            instance = new JmxClamp(agent);
        }
        return instance;
    }

    //value = 1 means clamp is hit, 0 means clamp is not hit
    private void updateSustainabilityMetric() {
        // When sustainability metrics are disabled, the accumulator is left untouched.
        if(SustainabilityService.areSustainabilityMetricsEnabled()) {
            if(isClampHit) {
                clampAccumulator.IIntegerCounterDataAccumulator_setValue(1);
            }
            else {
                clampAccumulator.IIntegerCounterDataAccumulator_setValue(0);
            }
        }
    }

    @Override
    public void printClampWarning() {
        // Logs the warning once, and again only after setClamp clears hasWarned.
        if (!hasWarned) {
            log("JMX metric clamp has been hit, no additional JMX metrics will be reported", 'w');
            hasWarned = true;
        }
    }
}
