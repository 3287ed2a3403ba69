/*
 * The BusinessWorks extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example engine (example.tibco.BWEngineApp, on the engine's stand-in) runs with the agent's automatic naming on:
 * the extension's naming service (core/ext-optional/TibcoBW.jar, copied into the run's extensions) names the agent
 * from the engine's properties, domain and name joined, and the agent reports to the stand-in under that name.
 */
public class BusinessWorksExtensionTest {

	@Test(timeout = 150000)
	public void agentIsNamedAfterTheEnginesDomainAndName() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun engine = new AgentRun("BWAgent", standIn.getPort(), new String[] { "TibcoBW.jar" },
				new String[] { "-Dintroscope.agent.agentAutoNamingEnabled=true" }, "example.tibco.BWEngineApp",
				"tibco.domain=Lab", "tibco.deployment=Orders", "name=OrderEngine")) {
			AgentRun.awaitAgent(standIn.getStore(), "Lab_OrderEngine");
		} finally {
			standIn.close();
		}
	}
}
