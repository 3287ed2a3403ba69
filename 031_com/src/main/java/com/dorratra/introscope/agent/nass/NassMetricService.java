/*
 * Declares a metric service that connects to an agent, sends agent metric data arrays under a
 * command name, checks its connection and adds metric attributes.
 */
package com.dorratra.introscope.agent.nass;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetricData;

/**
 * Interface for NassMetricService
 * 
 */
public interface NassMetricService
{
	public void connect(IAgent _agent);
	
	public void sendMetricCommand(String _commandName, AgentMetricData[] _metrics, String _agentName, boolean _b);

	public boolean checkConnection();

	public void addMetricAttributes(String _resourceName, String _agentName, String _metricName, String _metricValue);
}
