package com.dorratra.introscope.agent;

import com.dorratra.util.properties.IndexedProperties;

/**
 * The agent's properties when no profile can be read: the agent connects over TCP to a server on
 * this host at the default port 5001, and every other setting takes its built-in default.
 */
public class DefaultAgentIndexedProperties extends IndexedProperties
{
	private static final long serialVersionUID = 5312084455826791290L;

	public DefaultAgentIndexedProperties()
	{
		super();
		put("introscope.agent.enterprisemanager.transport", "TCP");
		put("introscope.agent.enterprisemanager.transport.tcp.host", "localhost");
		put("introscope.agent.enterprisemanager.transport.tcp.port", Integer.toString(5001));
	}
}
