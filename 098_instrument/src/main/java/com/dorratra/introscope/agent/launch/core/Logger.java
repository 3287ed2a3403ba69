package com.dorratra.introscope.agent.launch.core;

/**
 * The log of the bootstrap launcher: a java.util.logging logger whose records go to the handlers
 * of the root logger (the console, unless logging is configured otherwise).
 */
public class Logger extends java.util.logging.Logger
{
	protected Logger(String name)
	{
		super(name, null);
		setParent(java.util.logging.Logger.getLogger(""));
	}
}
