package com.dorratra.introscope.agent.activation;

/**
 * A plug-in the agent knows by its class: the class it loads for it and the name it goes by.
 */
public interface IOSGiClassPlugin extends IOSGiPlugin
{
	public Class getPluginClass();

	public String getName();
}
