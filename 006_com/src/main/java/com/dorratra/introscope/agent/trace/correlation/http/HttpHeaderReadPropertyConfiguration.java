/*
 * Holds the process-wide switch for reading correlation headers from HTTP requests. init stores
 * the agent and registers the hot boolean property
 * com.dorratra.introscope.agent.httpheaderread.enabled. That property's set override copies each
 * new value into a volatile flag, which isCorrelationHttpReadEnabledHot returns. All state is
 * static and the flag starts true, so reading is enabled until the property sets it false.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;

public class HttpHeaderReadPropertyConfiguration
{

    private static IAgent fAgent;
    /**
     * volatile, so a value written through the property is seen at once by tracer threads that
     * read it.
     */
    private static volatile boolean fCorrelationHTTPReadEnabledHotProperty = true;
    /**
     * Set only after the property has been added. HttpReadCorrelationEnabledChecker reads it to
     * decide whether to call init.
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
     * Registers HttpHeader Read hot property
     * com.dorratra.introscope.agent.httpheaderread.enabled=true with
     * configuration manager. This property can be used to selectively enable/disable/toggle
     * HTTP header Read policy from the EM. The HttpHeader correlation policy is enabled by default.
     */

    private static void initialize()
    {
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

        BooleanConfigurationProperty httpHeaderReadHotProperty = new BooleanConfigurationProperty("com.dorratra.introscope.agent.httpheaderread.enabled",
                Boolean.valueOf(true), "HTTP header Read property for correlation", true, false, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(),
                fAgent.IAgent_getStringLocalizer())
        {
            public void set(Object newValue)
            {
                // Cast to Boolean and unboxed, so the new value must be a non-null Boolean.
                HttpHeaderReadPropertyConfiguration.setCorrelationHttpReadEnabledHot((Boolean) newValue);
            }
        };
        configManager.add(httpHeaderReadHotProperty, true);
        isInitialized = true;
    }

    public static boolean isCorrelationHttpReadEnabledHot()
    {
        return fCorrelationHTTPReadEnabledHotProperty;
    }

    public static void setCorrelationHttpReadEnabledHot(boolean isCorrelationHttpReadEnabledHot)
    {
        fCorrelationHTTPReadEnabledHotProperty = isCorrelationHttpReadEnabledHot;
    }

}
