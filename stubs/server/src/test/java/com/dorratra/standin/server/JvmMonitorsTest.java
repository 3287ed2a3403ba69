/*
 * The JVM monitor extensions' run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example shop (example.shop.ShopApp) runs with the agent, the GC monitor and the extended thread info poller
 * switched on in the profile (the poller's JVM versions set to this JVM's): the GC collectors', memory pools' and
 * threads' metrics reach the stand-in.
 */
public class JvmMonitorsTest {

	@Test(timeout = 180000)
	public void gcMemoryPoolAndThreadMetricsArrive() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.gcmonitor.enable", "true");
		profile.setProperty("introscope.agent.ext.extendedthread.enable", "true");
		profile.setProperty("introscope.agent.ext.extendedmemory.supported.jvm.versions", System.getProperty("java.version"));
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("JvmAgent", standIn.getPort(), new String[0], profile, new String[0],
				"example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "JvmAgent");
			AgentRun.await("the GC, memory pool and thread metrics", () -> has(store, agent, "GC Monitor|GC Collectors|")
					&& has(store, agent, "GC Monitor|Memory Pools|") && has(store, agent, "Extended Thread Info"));
			AgentDataStore.MetricTotals threads = store.getMetric(agent, "Extended Thread Info:Current thread count");
			assertTrue(String.valueOf(threads), threads != null && threads.getMaximum() >= 2);
		} finally {
			standIn.close();
		}
	}

	private static boolean has(AgentDataStore store, String agent, String prefix) {
		return store.getMetricNames(agent).stream().anyMatch(metric -> metric.startsWith(prefix));
	}
}
