package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.beans.AAgentBeanRegisteringService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

/**
 * The thread dump extension's agent service: each time the server connection comes up it adds a
 * {@link ThreadDumpBean} to it, which registers the agent's IAgentThreadDumpService under the
 * agent's qualified name.
 */
public class ThreadDumpService extends AAgentBeanRegisteringService
{
	public int IAgentService_getServiceVersion()
	{
		return ServiceAdministrator.kCurrentAgentServiceVersion;
	}

	protected Class getBeanClass()
	{
		return ThreadDumpBean.class;
	}
}
