/*
 * The agent's WebSphere hook's run (065) against the server's stand-in.
 */
package com.dorratra.standin.server;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * A WebSphere server (example.websphere.WebSphereServerApp, on the WebSphere stand-in) initializes the agent's
 * WebSphere custom service (065's IntroscopeCustomService) as it starts: with automatic naming the agent is named
 * from the server's cell and process, and once the server announces that it runs, the agent's JMX service reports
 * the server's MBeans that introscope.agent.jmx.name.filter selects, with the values they hold.
 */
public class WebSphereHookTest {

	@Test(timeout = 150000)
	public void customServiceNamesTheAgentAndReportsTheServersMBeans() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun server = new AgentRun("WASAgent", standIn.getPort(), new String[0],
				new String[] { "-Dintroscope.agent.agentAutoNamingEnabled=true", "-Dintroscope.agent.jmx.enable=true",
						"-Dintroscope.agent.jmx.name.filter=LiveCount" },
				"example.websphere.WebSphereServerApp", "ShopCell", "node1", "server1")) {
			AgentDataStore store = standIn.getStore();
			String[] agent = new String[1];
			AgentRun.await("the agent named after the cell and process", () -> {
				for (String name : store.getAgentNames()) {
					if (name.endsWith("|ShopCell/server1") || name.endsWith("|ShopCell_server1")) {
						agent[0] = name;
						return true;
					}
				}
				return false;
			});
			server.send("sessions 5");
			AgentRun.await("the session manager's value", () -> store.getMetricNames(agent[0]).stream()
					.filter(name -> name.startsWith("JMX|") && name.endsWith(":LiveCount"))
					.anyMatch(name -> "5".equals(store.getMetric(agent[0], name).getLastValue())));
		} finally {
			standIn.close();
		}
	}
}
