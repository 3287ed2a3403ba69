package com.dorratra.introscope.agent;

/**
 * A listener on the agent's metric data, registered with the agent through
 * <code>EnterpriseAgent.addMetricDataListener</code>.
 */
public interface IMetricDataListener
{
}
