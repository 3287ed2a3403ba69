/*
 * Holds skip lists for Spring Boot metric endpoint names, tags and statistics, read from three
 * agent properties. The agent is obtained once, when the class loads. initProperties then parses
 * each comma-separated property into globs, and the shouldSkip methods test a name against the
 * matching list. Until initProperties runs, every list is empty, so nothing is skipped.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.Glob;

import java.util.Arrays;

public class ActuatorProperties
{
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    public static final String SKIP_METRIC_PROP = 
        "introscope.agent.remotejmx.springboot.metricEndpoint.skip.metricName";
    private static Glob[] skipMetrics = new Glob[0];
    
    public static final String SKIP_TAG_PROP = 
        "introscope.agent.remotejmx.springboot.metricEndpoint.skip.tagName";
    private static Glob[] skipTags = new Glob[0];
    
    public static final String SKIP_STATISTIC_PROP =
        "introscope.agent.remotejmx.springboot.metricEndpoint.skip.statisticName";
    private static Glob[] skipStatistics = new Glob[0];

    /**
     * Stays null if the agent was not available when the class loaded.
     */
    private static volatile IAgent agent = null;

    static
    {
        try
        {
            agent = AgentShim.getAgent();
        }
        catch (AgentNotAvailableException e)
        {
            AgentShim.handleError("Error while getting Agent instance for generic JMX", e);
        }
    }

    /**
     * Each call re-reads all three properties and replaces all three lists.
     */
    public static void initProperties()
    {
        skipMetrics = 
            transferProperty(
                agent.IAgent_getIndexedProperties().getProperty(SKIP_METRIC_PROP,""));
        
        skipTags =
            transferProperty(agent.IAgent_getIndexedProperties().getProperty(SKIP_TAG_PROP,""));
        
        skipStatistics =            
            transferProperty(
                agent.IAgent_getIndexedProperties().getProperty(SKIP_STATISTIC_PROP,""));

        if (LOGGER.isDebugEnabled()){
            
            LOGGER.logDebugMessage(SKIP_METRIC_PROP + " is set to " + Arrays.deepToString(skipMetrics));
            LOGGER.logDebugMessage(SKIP_TAG_PROP + " is set to " + Arrays.deepToString(skipTags));
            LOGGER.logDebugMessage(SKIP_STATISTIC_PROP + " is set to " + Arrays.deepToString(skipStatistics));
        }
    }

    private static Glob[] transferProperty (String property)
    {
        // Items are not trimmed, so "a, b" yields the globs "a" and " b".
        String[] values = property.split(",");
        Glob[] results = new Glob[values.length];
        int i = 0;
        for (String value: values)
        {
            results[i] = new Glob(value);
            i++;
        }
        return results;
    }
    
    public static boolean shouldSkipMetrics(String input)
    {
        return shouldSkip(input, skipMetrics);
    }
    
    public static boolean shouldSkipTags(String input)
    {
        return shouldSkip(input, skipTags);
    }
    
    public static boolean shouldSkipStatistics(String input)
    {
        return shouldSkip(input, skipStatistics);
    }
    
    /**
     * Returns true at the first glob that matches. An empty array never matches.
     */
    private static boolean shouldSkip(String input, Glob[] skipGlobs)
    {
        for (int i = 0; i < skipGlobs.length; i++)
        {
            if (skipGlobs[i].matches(input))
            {
                return true;
            }
        }
        return false;
    }
    
}
