package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Registration of an agent service. When the agent name is prepended, the service is registered
 * as &lt;host&gt;|&lt;process&gt;|&lt;agent&gt;/&lt;relative name&gt; and registered again when
 * the agent is renamed.
 */
public class AgentMessageServiceRegistration<T> extends MessageServiceRegistration<T>
{
	private final boolean fPrependAgentNameToRelativeServiceName;

	public AgentMessageServiceRegistration(IMessageService handler, Class<T> interfaceClass, String relativeServiceName, String[] securityGroups,
			boolean isGrouped, boolean prependAgentNameToRelativeServiceName)
	{
		super(handler, interfaceClass, relativeServiceName, securityGroups, isGrouped);
		fPrependAgentNameToRelativeServiceName = prependAgentNameToRelativeServiceName;
	}

	public boolean isPrependAgentNameToRelativeServiceName()
	{
		return fPrependAgentNameToRelativeServiceName;
	}
}
