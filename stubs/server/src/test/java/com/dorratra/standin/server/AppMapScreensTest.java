/*
 * The console's application, business and location maps (issue 15) on the example application's app map data.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;

import org.junit.Test;

/**
 * The example web application runs with the agent and its app map extension (as AppMapTest runs it); once the menu
 * servlet's edge to its query reached the stand-in, the console opens the investigator. Its applications tab lists
 * the application that the agent's edges name (By Frontend); selected, it shows its application map: the frontend
 * and the backend it calls, as the stand-in computed them from the agent's edges. The agent, selected in the agents
 * tab, shows its location map.
 */
public class AppMapScreensTest {

	@Test(timeout = 300000)
	public void theMapsShowTheApplicationsFrontendAndBackend() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ExampleHost tomcat = new ExampleHost("AppMapAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "servlet.pbd", "appmap.pbd" }, AppMapTest.appMapProfile())) {
			AgentDataStore store = standIn.getStore();
			String agent = AppMapTest.requestMenu(tomcat, store);
			ExampleHost.await("the menu servlet's edge to its query", () -> store.getAppMapData(agent, "edges").stream()
					.anyMatch(data -> data instanceof IAppMapEdge && ((IAppMapEdge) data).getHeadNode().getLabel().endsWith("Statement|executeQuery")));
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertTrue("The console's menus did not show", !console.await("menu New Investigator Window",
						line -> line.startsWith("clicked"), 60000).isEmpty());
				List<String> tree = console.await("tree", row -> row.endsWith("By Frontend, ShopServlets$MenuServlet]"), 60000);
				assertTrue(tree.toString(), tree.contains("tree [ItemBrowser0, By Frontend, ShopServlets$MenuServlet]"));
				console.answer("select ShopServlets$MenuServlet");
				// the map: the application's frontend (its servlet) and the backend it calls (the statement's query)
				List<String> graph = console.await("graph", line -> line.startsWith("edge "), 60000);
				assertTrue(graph.toString(), graph.contains("node ShopServlets$MenuServlet"));
				assertTrue(graph.toString(), graph.stream().anyMatch(line -> line.startsWith("edge ShopServlets$MenuServlet -> ")
						&& line.endsWith("Statement|executeQuery")));
				// the agent's location map
				console.answer("tab Investigator Agents Tab");
				console.await("tree", row -> row.endsWith("AppMapAgent|Frontends]"), 30000);
				// the agent's row (the tree grows while the agent reports: select again until its viewers show)
				List<String> tabs = console.answer("tabs");
				for (long until = System.currentTimeMillis() + 60000; tabs.stream().noneMatch(line -> line.startsWith("tab Location Map"))
						&& System.currentTimeMillis() < until; tabs = console.answer("tabs")) {
					console.answer("selectpath Agent, Agent]");
					Thread.sleep(2000);
				}
				assertTrue(tabs.toString(), tabs.stream().anyMatch(line -> line.startsWith("tab Location Map")));
				console.answer("tab Location Map");
				List<String> location = console.await("graph", line -> line.startsWith("node "), 30000);
				assertTrue(location.toString(), location.stream().anyMatch(line -> line.startsWith("node ")));
			}
		} finally {
			standIn.close();
		}
	}
}
