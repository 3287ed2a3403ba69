/*
 * Holds the process-wide switch for inserting correlation headers into outgoing HTTP requests.
 * init stores the agent and registers the hot boolean property
 * com.dorratra.introscope.agent.httpheaderinsertion.enabled. That property's set override copies
 * each new value into a volatile flag, which isCorrelationHttpInsertionEnabledHot returns. All
 * state is static and the flag starts true, so insertion reads as enabled both before and after
 * init until the property sets it false.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;

public class HttpHeaderInsertionPropertyConfiguration
{
    private static IAgent fAgent;
    /**
     * volatile, so a value written through the property is seen at once by tracer threads that
     * read it.
     */
    private static volatile boolean fCorrelationHTTPInsertionEnabledHotProperty = true;
    /**
     * Set only after the property has been added. HttpInsertionCorrelationEnabledChecker reads it
     * to decide whether to call init.
     */
    public static volatile boolean isInitialized = false;

    public static void init(IAgent agent)
    {
        fAgent = agent;
        // fAgent must be assigned first, because initialize reads the configuration manager and
        // the other dependencies from it.
        initialize();
    }

    /**
     * Registers HttpHeader Insertion hot property
     * com.dorratra.introscope.agent.httpheaderinsertion.enabled=true with
     * configuration manager. This property can be used to selectively enable/disable/toggle
     * HTTP header Insertion policy from the EM. The HttpHeader correlation policy is enabled by default.
     */
    private static void initialize()
    {
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

        BooleanConfigurationProperty httpHeaderInsertionHotProperty = new BooleanConfigurationProperty(
                "com.dorratra.introscope.agent.httpheaderinsertion.enabled", Boolean.valueOf(true),
                "HTTP header Insertion property for correlation", true, false, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(),
                fAgent.IAgent_getStringLocalizer())
        {
            public void set(Object newValue)
            {
                // Cast to Boolean and unboxed, so the new value must be a non-null Boolean.
                HttpHeaderInsertionPropertyConfiguration.setCorrelationHttpInsertionEnabledHot((Boolean) newValue);
            }
        };
        configManager.add(httpHeaderInsertionHotProperty, true);
        isInitialized = true;
    }

    public static boolean isCorrelationHttpInsertionEnabledHot()
    {
        return fCorrelationHTTPInsertionEnabledHotProperty;
    }

    public static void setCorrelationHttpInsertionEnabledHot(boolean isCorrelationHttpInsertionEnabledHot)
    {
        fCorrelationHTTPInsertionEnabledHotProperty = isCorrelationHttpInsertionEnabledHot;
    }
}
