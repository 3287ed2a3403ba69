/*
 * The agent's WebLogic hook's run (065) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * A WebLogic server (example.weblogic.WebLogicServerApp, on the WebLogic stand-in) calls the agent's startup class
 * (065's IntroscopeStartupClass) as it starts: with automatic naming the agent is named from the domain, cluster and
 * server names that the server's runtime MBean server gives.
 */
public class WebLogicHookTest {

	@Test(timeout = 150000)
	public void startupClassNamesTheAgentAfterDomainClusterAndServer() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun server = new AgentRun("WLSAgent", standIn.getPort(), new String[0],
				new String[] { "-Dintroscope.agent.agentAutoNamingEnabled=true", "-Dweblogic.Name=ms1" },
				"example.weblogic.WebLogicServerApp", "ShopDomain", "ShopCluster")) {
			AgentRun.awaitAgent(standIn.getStore(), "ShopDomain/ShopCluster/ms1");
			assertEquals(1, server.count("Introscope Auto Agent Naming and JMX Support have been initiated"));
		} finally {
			standIn.close();
		}
	}
}
