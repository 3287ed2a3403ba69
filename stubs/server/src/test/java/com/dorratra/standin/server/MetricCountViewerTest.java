/*
 * The console's metric count viewer (125) on the metrics the example application's agent sent to the
 * server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;

import org.junit.Test;

/**
 * The example shop checks out orders with the agent; the console logs in, opens the investigator, selects the agent's
 * "Shop" branch and its "Metric Count" tab (125's bundle adds the viewer): the table counts the metrics of each of
 * the branch's resources (checkout and price, with their share), as the stand-in's metric tree answers them.
 */
public class MetricCountViewerTest {

	@Test(timeout = 300000)
	public void theConsoleCountsTheMetricsOfTheSelectedBranch() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun shop = new AgentRun("CountAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("2");
			AgentRun.awaitAgent(standIn.getStore(), "CountAgent");
			String agent = standIn.getStore().getAgentNames().get(0);
			AgentRun.await("the orders' metrics", () -> standIn.getStore().getMetric(agent, "Shop|price:Responses Per Interval") != null);
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertFalse(console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
				console.await("tree", row -> row.endsWith("|CountAgent|Shop]"), 60000);
				console.answer("tab Investigator Agents Tab");
				console.answer("select CountAgent|Shop");
				assertFalse(console.await("tab Metric Count", line -> line.startsWith("tab "), 30000).isEmpty());
				// the table: resource, metric count, percent
				List<String> rows = console.await("tables", row -> row.startsWith("row [price, "), 60000);
				console.answer("shot /tmp/metriccount.png");
				for (String resource : new String[] { "checkout", "price" }) {
					long count = standIn.getStore().getAgentMetrics(agent).stream()
							.filter(metric -> metric.getAgentMetricPrefix().getPathURL().equals("Shop|" + resource)).count();
					assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("row [" + resource + ", " + count + ", ")));
				}
			}
		} finally {
			standIn.close();
		}
	}
}
