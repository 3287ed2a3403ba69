/*
 * Lets an object passed to JMXService under kJMXCustomizerKey supply extra MBean server locators
 * and rewrite the filter strings.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

public abstract interface IJMXCustomizer
{
	public static final String kJMXCustomizerKey = "IJMXCustomizer-Class";

	public abstract IMBeanServerLocator[] getMBeanServerLocators(IAgent paramIAgent);

	public abstract String[] modifyFilters(IAgent paramIAgent, String[] paramArrayOfString);
}
