/*
 * Standard MBean interface exposing a read-only Description attribute to JMX clients.
 */
package com.dorratra.introscope.agent.jmx;

public abstract interface IntroscopeProtocolAdaptorMBean
{
	public abstract String getDescription();
}
