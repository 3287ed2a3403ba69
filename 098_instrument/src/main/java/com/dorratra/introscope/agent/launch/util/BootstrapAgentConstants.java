package com.dorratra.introscope.agent.launch.util;

/**
 * Constants shared by the classes that the bootstrap launcher starts.
 */
public interface BootstrapAgentConstants
{
}
