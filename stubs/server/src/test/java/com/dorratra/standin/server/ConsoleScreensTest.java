/*
 * The desktop console's screens on what the example application's agent sent to the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The console (ConsoleScreens, started as ConsoleLoginTest starts it) logs in to the stand-in and opens the
 * investigator from its menu, as a user would; then the example application starts with the agent. The tree shows the
 * agent in the super domain (its row labelled with its name and domain) with the resources and metrics it reported;
 * the resource selected in it shows as a graph, and the metric selected after it as a live graph.
 */
public class ConsoleScreensTest {

	@Test(timeout = 240000)
	public void theInvestigatorShowsTheAgentsMetricTreeAndALiveGraphOfTheSelectedMetric() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			// the console's menus show once it has logged in; the investigator opens before any agent connects
			assertTrue("The console's menus did not show", !console.await("menu New Investigator Window",
					line -> line.startsWith("clicked"), 60000).isEmpty());
			assertTrue("The investigator did not show", console.await("tabs", line -> line.startsWith("tab Investigator Agents Tab"), 60000)
					.stream().anyMatch(line -> line.startsWith("tab Investigator Agents Tab")));
			console.answer("tab Investigator Agents Tab");
			try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
				shop.send("2");
				String agent = AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
				// the agent that came later is pushed to the tree, which fills as its nodes are opened: SuperDomain, host,
				// process, agent, then the agent's resources and metrics
				List<String> tree = console.await("tree", row -> row.endsWith("|Shop|checkout:Responses Per Interval]"), 90000);
				assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.startsWith("tree [ItemBrowser, SuperDomain, ")
						&& row.endsWith("|ShopAgent|Shop|checkout:Responses Per Interval]")));
				assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.endsWith("|ShopAgent|Shop|price:Average Response Time (ms)]")));
				// the agent's row reads as its name, then its domain
				List<String> labels = console.answer("labels");
				assertTrue(labels.toString(), labels.stream().anyMatch(label -> label.startsWith("label ShopAgent") && label.contains("SuperDomain")));
				// a selected resource shows as a graph of the metrics that the console's interesting metric map names for it
				console.answer("select |Shop");
				assertTrue("The resource shows no graph", console.readUntil(line -> line.startsWith("window ")
						&& line.contains("|ShopAgent|Shop|checkout:Average Response Time (ms) = "), 60000) != null);
				// the selected metric shows in the item viewer as a graph of the values the agent sent, that grows by
				// the timeslices that come later
				console.answer("select checkout:Responses Per Interval");
				int before = values(standIn, agent).size();
				shop.send("2");
				List<String> chart = console.await("charts", line -> line.startsWith("series 0: ")
						&& line.split(",").length > before, 60000);
				String series = chart.stream().filter(line -> line.startsWith("series 0: ")).findFirst().orElse("none");
				assertEquals(chart.toString(), "series 0: " + values(standIn, agent).subList(0, series.split(",").length), series);
				console.answer("shot " + new File(System.getProperty("java.io.tmpdir"), "investigator-graph.png"));
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * After the shop stops, its agent's node shows it disconnected, so that "Unmount" in its menu takes it out
	 * of the tree; the Server menu's "Mount Historical Process Command" offers it and brings it back with its metrics,
	 * whose graph shows the values the agent sent.
	 */
	@Test(timeout = 300000)
	public void aDisconnectedAgentIsUnmountedAndMountedAgainWithItsData() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			assertTrue(!console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
			assertTrue(!console.await("tab Investigator Agents Tab", line -> line.endsWith("selected"), 60000).isEmpty());
			String agent;
			try (AgentRun shop = new AgentRun("UnmountShop", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
				shop.send("2");
				agent = AgentRun.awaitAgent(standIn.getStore(), "UnmountShop");
				console.await("tree", row -> row.endsWith("|UnmountShop|Shop|checkout:Responses Per Interval]"), 90000);
			}
			AgentRun.await("the shop's disconnection", () -> !standIn.getStore().isConnected(agent));
			// the agent's node (the tree prints it and its process as "Agent"); the console unmounts only an agent it was
			// told is disconnected
			assertTrue(!console.await("popuprow Agent, Agent]", line -> line.startsWith("popup"), 30000).isEmpty());
			assertTrue(!console.await("menu Formatted Agent Manager User Interface Unmount Agent Action UnmountShop",
					line -> line.startsWith("clicked"), 30000).isEmpty());
			for (long end = System.currentTimeMillis() + 60000, again = System.currentTimeMillis() + 5000;
					console.answer("tree").stream().anyMatch(row -> row.endsWith(", Agent]")); Thread.sleep(1000)) {
				assertTrue("The unmounted agent stays in the tree", System.currentTimeMillis() < end);
				// a menu built before the console heard of the disconnection offers Unmount disabled (its click did nothing): again
				if (System.currentTimeMillis() > again) {
					console.await("popuprow Agent, Agent]", line -> line.startsWith("popup"), 30000);
					console.await("menu Formatted Agent Manager User Interface Unmount Agent Action UnmountShop", line -> line.startsWith("clicked"), 30000);
					again = System.currentTimeMillis() + 5000;
				}
			}
			assertTrue(!console.await("menu Mount Historical Process Command", line -> line.startsWith("clicked"), 30000).isEmpty());
			assertTrue(!console.await("row UnmountShop", line -> line.endsWith("selected"), 30000).isEmpty());
			ManagementModuleEditorTest.click(console, "click Choose");
			assertTrue(!console.await("tree", row -> row.endsWith("|UnmountShop|Shop|checkout:Responses Per Interval]"), 60000).isEmpty());
			console.answer("select checkout:Responses Per Interval");
			String sent = "series 0: " + values(standIn, agent);
			assertTrue(sent, console.await("charts", sent::equals, 60000).contains(sent));
		} finally {
			standIn.close();
		}
	}

	/**
	 * @return the values of the checkout's responses per interval that the agent sent, a timeslice each
	 */
	private static List<Double> values(ServerStandIn standIn, String agent) {
		return standIn.getStore().getMetricData(Pattern.compile(Pattern.quote(agent)), Pattern.compile(Pattern.quote(
				"Shop|checkout:Responses Per Interval"))).get(agent).stream().map(data -> data.getDataValue().getValueAsDouble(0))
				.collect(Collectors.toList());
	}
}
