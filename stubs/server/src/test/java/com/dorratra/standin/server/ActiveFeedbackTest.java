/*
 * The console's active feedback window (029's ActiveFeedbackWindow with 036's status map) on the example
 * application's agent, whose metrics pass the stand-in's metrics limit.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The example shop runs with the agent while the stand-in's metrics limit is 3: the agent's clamp becomes active. The
 * console logs in and opens the active feedback window from its menu: the window's clamp tab lists the clamp of
 * the shop's agent, its event grid the critical event, its status map the stand-in (a stand-alone server).
 */
public class ActiveFeedbackTest {

	@Test(timeout = 240000)
	public void theActiveFeedbackWindowShowsTheAgentsMetricsClamp() throws Exception {
		System.setProperty(EventMonitorService.kMetricsLimitProperty, "3");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun shop = new AgentRun("FeedbackAgent", standIn.getPort(), new String[0], new Properties(), new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "FeedbackAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertFalse(console.await("menu Active Feedback", line -> line.startsWith("clicked"), 60000).isEmpty());
				// the clamp tab: clamp, component (the stand-in), threshold, current value, time
				List<String> rows = console.await("tables", row -> row.startsWith("row [" + EventMonitorService.kMetricsLimitProperty), 60000);
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("row [" + EventMonitorService.kMetricsLimitProperty
						+ ", 127.0.0.1@" + standIn.getPort() + ", 3, ")));
				// the critical events: the agent's, with its metric count
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("FeedbackAgent reports ")));
				// the status map: the stand-in's node
				List<String> graph = console.answer("graph");
				assertTrue(graph.toString(), graph.stream().anyMatch(line -> line.equals("node 127.0.0.1@" + standIn.getPort())));
				console.answer("shot /tmp/feedback.png");
			}
		} finally {
			standIn.close();
			System.clearProperty(EventMonitorService.kMetricsLimitProperty);
		}
	}
}
