/*
 * Adds one agent application to an application and checks that a lookup by the agent's full name,
 * given as a plain string, returns that same instance.
 */
package com.dorratra.introscope.spec.server.beans.application;

import static org.junit.Assert.assertSame;

import com.dorratra.introscope.spec.metric.AgentName;

import org.junit.Test;

public class ApplicationTest
{
	@Test
	public void agentApplicationIsFoundByTheAgentsName() throws Exception
	{
		Application application = new Application("Shop");
		AgentApplication agentApp = new AgentApplication(AgentName.getAgentName("SuperDomain|Host|Process|Agent"), "Shop", "/shop", "");
		application.addAgentApplication(agentApp);
		assertSame(agentApp, application.getAgentApplication("SuperDomain|Host|Process|Agent"));
	}
}
