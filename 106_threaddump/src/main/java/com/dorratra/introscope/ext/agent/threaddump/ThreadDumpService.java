package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanRegisteringService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

import java.util.Map;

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

	/**
	 * The base class waits for the server connection before it can observe it: it waits on a thread of its own, so
	 * that the agent's start (and AutoProbe's, which comes after the services) goes on meanwhile.
	 */
	public void IAgentService_startService(final IAgent agent, final Map parameters)
	{
		Thread starter = new Thread("Thread Dump Service Start")
		{
			public void run()
			{
				try
				{
					ThreadDumpService.super.IAgentService_startService(agent, parameters);
				}
				catch (Exception e)
				{
					agent.IAgent_getModuleFeedback().verbose(e);
				}
			}
		};
		starter.setDaemon(true);
		starter.start();
	}

	protected Class getBeanClass()
	{
		return ThreadDumpBean.class;
	}
}
