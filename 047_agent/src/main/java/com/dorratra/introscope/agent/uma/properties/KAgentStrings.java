/*
 * Constants for finding the agent's profile by preference key or file name, plus the node that
 * prefixes agent metrics.
 */
package com.dorratra.introscope.agent.uma.properties;

public interface KAgentStrings
{
    static final String kPrefsKey = "com.dorratra.fieldeng.agent.profile";
    static final String kPrefsKey2 = "com.dorratra.introscope.agent.profile";
    static final String kPrefsFileName = "IntroscopeAgent.profile";

    //metric prefix for agent metrics
    public static final String kMetricNode = "Agent";
}
