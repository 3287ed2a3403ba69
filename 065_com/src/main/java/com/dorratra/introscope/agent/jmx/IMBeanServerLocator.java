/*
 * Returns MBean servers found by an implementation; IJMXCustomizer supplies these locators.
 */
package com.dorratra.introscope.agent.jmx;

import javax.management.MBeanServer;

public abstract interface IMBeanServerLocator
{
	public abstract MBeanServer[] IMBeanServerLocator_locate();
}
