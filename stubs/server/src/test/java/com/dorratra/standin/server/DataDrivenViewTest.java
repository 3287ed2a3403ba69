/*
 * The console's data-driven type viewers (109, 111) on a view definition that the server's stand-in serves.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;

import org.junit.Test;

/**
 * The example shop checks out orders with the agent; the console logs in, and 111's bundle loads the stand-in's view
 * definitions (example/typeviews/ExampleShop.xml: a "Shop Operations" view of the "Shop" branch, a table of each
 * operation's average response time). The investigator shows that view for the agent's "Shop" branch: a row for each
 * of the shop's operations with the metric's value.
 */
public class DataDrivenViewTest {

	@Test(timeout = 300000)
	public void theConsoleShowsTheServedViewOfTheShopBranch() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun shop = new AgentRun("ViewAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("2");
			AgentRun.awaitAgent(standIn.getStore(), "ViewAgent");
			String agent = standIn.getStore().getAgentNames().get(0);
			AgentRun.await("the orders' metrics", () -> standIn.getStore().getMetric(agent, "Shop|price:Average Response Time (ms)") != null);
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertFalse(console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
				console.await("tree", row -> row.endsWith("|ViewAgent|Shop]"), 60000);
				console.answer("tab Investigator Agents Tab");
				console.answer("select ViewAgent|Shop");
				assertFalse(console.await("tab Shop Operations", line -> line.startsWith("tab "), 30000).isEmpty());
				// the table: operation, average response time
				List<String> rows = console.await("tables", row -> row.startsWith("row [price, "), 60000);
				console.answer("shot /tmp/datadriven.png");
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("row [checkout, ")));
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("row [price, ")));
			}
		} finally {
			standIn.close();
		}
	}
}
