/*
 * The agent's SAP engine hook's run (065) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * A SAP J2EE engine (example.sap.SapEngineApp, on the SAP stand-in) starts the agent's engine service (065's
 * JmxServiceFrame): its JMX customizer resolves the cluster node this process is (the node MBean whose system
 * properties carry this process' id) and puts the node's name for {CLUSTERNODE} in introscope.agent.jmx.name.filter,
 * so the agent's JMX service reports the MBeans of this node, with the values they hold.
 */
public class SapEngineHookTest {

	@Test(timeout = 150000)
	public void engineServiceReportsTheNodesMBeans() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun engine = new AgentRun("SAPAgent", standIn.getPort(), new String[0],
				new String[] { "-Dintroscope.agent.jmx.enable=true", "-Dintroscope.agent.jmx.name.filter={CLUSTERNODE}" },
				"example.sap.SapEngineApp", "C11", "server0")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "SAPAgent");
			engine.send("requests 12");
			AgentRun.await("the node's request count", () -> store.getMetricNames(agent).stream()
					.filter(name -> name.startsWith("JMX|") && name.endsWith(":RequestCount"))
					.anyMatch(name -> "12".equals(store.getMetric(agent, name).getLastValue())));
			assertEquals(1, engine.count("engine node server0 started"));
		} finally {
			standIn.close();
		}
	}
}
