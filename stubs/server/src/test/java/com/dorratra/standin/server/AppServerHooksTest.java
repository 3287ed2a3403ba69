/*
 * The agent's application server hooks' runs (065) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * A JBoss server (example.jboss.JBossServerApp, on the JBoss stand-in) starts the agent's JMX service for JBoss
 * (065's JmxCustomService) as its service controller would: with introscope.agent.jmx.enable the agent's JMX service
 * reports the server's MBeans that introscope.agent.jmx.name.filter selects, here the session manager's, with the
 * values the MBean holds.
 */
public class AppServerHooksTest {

	@Test(timeout = 150000)
	public void jbossServiceReportsTheServersMBeans() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun jboss = new AgentRun("JBossAgent", standIn.getPort(), new String[0],
				new String[] { "-Dintroscope.agent.jmx.enable=true", "-Dintroscope.agent.jmx.name.filter=ActiveSessions" },
				"example.jboss.JBossServerApp")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "JBossAgent");
			jboss.send("sessions 17");
			AgentRun.await("the session manager's metric", () -> standIn.getStore().getMetricNames(agent).stream()
					.anyMatch(name -> name.startsWith("JMX|") && name.endsWith(":ActiveSessions")));
			String metric = standIn.getStore().getMetricNames(agent).stream()
					.filter(name -> name.startsWith("JMX|") && name.endsWith(":ActiveSessions")).findFirst().get();
			AgentRun.await("the sessions' value", () -> "17".equals(standIn.getStore().getMetric(agent, metric).getLastValue()));
			assertEquals(1, jboss.count("started Introscope JMX Service for JBoss"));
		} finally {
			standIn.close();
		}
	}
}
