package com.dorratra.introscope.agent.activation;

/**
 * A part of the agent that an agent plugin creates for a running agent, such as the AutoProbe
 * transformer.
 */
public interface IOSGiPlugin
{
}
