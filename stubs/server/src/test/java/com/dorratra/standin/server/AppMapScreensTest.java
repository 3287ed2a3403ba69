/*
 * The console's application, business and location maps on the example application's app map data.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The example web application runs with the agent, its app map extension and business transactions (as AppMapTest
 * runs it); once the menu servlet's edges reached the stand-in, the console opens the investigator. Its applications
 * tab lists the application that the agent's edges name (By Frontend); selected, it shows its application map: the
 * application and the backend it calls, as the stand-in computed them from the agent's edges, and in the detailed
 * perspective the application's frontend and traced component; back in the summary perspective, its node clicked with
 * the mouse gives no error. The business process of the request's business
 * transaction (By Business Service) shows its business map: the transaction, the application and the backend; the
 * transaction's node clicked gives no error. Edit Alert, in the menus of the frontend's node and the transaction's (with the
 * module "Triage Map Configurations" made first), opens the node's entity alert dialog; the transaction's alert on its
 * responses shows, in the node's tool tip, OK, caution and danger as the requests pass its thresholds. The agent,
 * selected in the agents tab, shows its location map: the host, the agent in it and, in the agent, its frontend and the
 * backend it calls (under the URL group Default, whose backends the map shows); a backend's resource under it has its
 * location map too.
 */
public class AppMapScreensTest {

	@Test(timeout = 420000)
	public void theMapsShowTheApplicationsFrontendComponentBackendAndBusinessTransaction() throws Exception {
		// the maps' perspectives (a server setting)
		System.setProperty("introscope.enterprisemanager.appmap.perspectives.enabled", "true");
		ServerStandIn standIn = AppMapTest.standIn();
		Map<String, String> profile = AppMapTest.appMapProfile();
		profile.put("introscope.agent.urlgroup.keys", "default");
		profile.put("introscope.agent.urlgroup.group.default.pathprefix", "*");
		profile.put("introscope.agent.urlgroup.group.default.format", "Default");
		try (ExampleHost tomcat = new ExampleHost("AppMapAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				AppMapTest.appMapDirectives(), profile)) {
			AppMapTest.awaitMapEdges(tomcat, standIn.getStore());
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				// the module that keeps the maps' entity alerts, made in the management module editor
				assertTrue("The console's menus did not show", !console.await("menu New Manager Window",
						line -> line.startsWith("clicked"), 60000).isEmpty());
				ManagementModuleEditorTest.click(console, "menu New Item Command Bundle Noun");
				assertTrue(console.await("typeat 1 WilyTextField Triage Map Configurations", line -> line.startsWith("typed"), 30000).size() > 0);
				ManagementModuleEditorTest.click(console, "click OK");
				ManagementModuleEditorTest.click(console, "last menu Close Window Command");
				ManagementModuleEditorTest.click(console, "menu New Investigator Window");
				List<String> tree = console.await("tree", row -> row.endsWith("By Frontend, ShopServlets$MenuServlet]"), 60000);
				assertTrue(tree.toString(), tree.contains("tree [ItemBrowser0, By Frontend, ShopServlets$MenuServlet]"));
				console.answer("select ShopServlets$MenuServlet");
				// the map: the application (its frontend and traced component) and the backend it calls (the statement's query)
				List<String> graph = console.await("graph", line -> line.startsWith("edge "), 60000);
				assertTrue(graph.toString(), graph.contains("node ShopServlets$MenuServlet"));
				assertTrue(graph.toString(), graph.stream().anyMatch(line -> line.startsWith("edge ShopServlets$MenuServlet -> ")
						&& line.endsWith("Statement|executeQuery")));
				// its detailed perspective: the frontend and the traced component in the application, each a vertex
				console.answer("combo Detailed perspective");
				// built without an error
				String error = console.readUntil(line -> line.contains("Exception") || line.contains("[ERROR]"), 5000);
				assertTrue(error, error == null);
				List<String> detailed = console.await("graph", line -> line.startsWith("node ShopServlets$MenuServlet > ShopServlets$Menu|list"), 60000);
				assertTrue(detailed.toString(), detailed.stream().anyMatch(line -> line.startsWith("node ShopServlets$MenuServlet > ShopServlets$MenuServlet|service")));
				assertTrue(detailed.toString(), detailed.stream().anyMatch(line -> line.startsWith("edge ShopServlets$MenuServlet|service ")
						&& line.contains(" -> ShopServlets$Menu|list ")));
				assertTrue(detailed.toString(), detailed.stream().anyMatch(line -> line.startsWith("edge ShopServlets$Menu|list ")
						&& line.contains("Statement|executeQuery")));
				console.answer("shot /tmp/appmap.png");
				// back to the summary perspective, where the application's node is clicked with the mouse: on its body and on
				// its resources indicator below it (which asks the server for the application's agents); the map stays
				// whole and the console reports no error
				console.answer("combo Summary perspective");
				List<String> summary = console.await("graph", line -> line.startsWith("edge ShopServlets$MenuServlet -> "), 60000);
				assertTrue(summary.toString(), summary.stream().anyMatch(line -> line.startsWith("edge ShopServlets$MenuServlet -> ")));
				console.answer("clicknode 0 ShopServlets$MenuServlet");
				console.answer("clicknode -0.7 ShopServlets$MenuServlet");
				error = console.readUntil(line -> line.contains("Exception") || line.contains("[ERROR]"), 5000);
				assertTrue(error, error == null);
				// its body right-clicked: Edit Alert opens the entity alert dialog of the frontend's health
				popup(console, "0.2 ShopServlets$MenuServlet", "Edit alert Health ShopServlets$MenuServlet Health");
				ManagementModuleEditorTest.click(console, "last click Cancel");
				// the business map of the transaction's business process: the transaction calls the application, which calls the backend
				console.await("tree", row -> row.endsWith("By Business Service, Shop]"), 60000);
				console.answer("selectpath By Business Service, Shop]");
				List<String> business = console.await("graph", line -> line.startsWith("edge ") && line.contains("Browse Menu"), 60000);
				assertTrue(business.toString(), business.stream().anyMatch(line -> line.matches("edge +Browse Menu +-> ShopServlets\\$MenuServlet")));
				assertTrue(business.toString(), business.stream().anyMatch(line -> line.startsWith("edge ShopServlets$MenuServlet -> ")
						&& line.endsWith("Statement|executeQuery")));
				// the transaction's node clicked: its table gives no error
				String transaction = business.stream().filter(line -> line.matches("node +Browse Menu +")).findFirst().orElse("node ").substring(5);
				console.answer("clicknode 0 " + transaction);
				error = console.readUntil(line -> line.contains("Exception") || line.contains("[ERROR]"), 5000);
				assertTrue(error, error == null);
				// Edit Alert on its node: an entity alert on its responses, caution above 3 an interval, danger above 6;
				// the node's tool tip shows OK, caution and danger as the requests pass them
				popup(console, "0 " + transaction, "Edit alert BTC Browse Menu Menu Page");
				assertTrue(console.await("list Responses Per Interval", line -> line.startsWith("listed"), 30000).size() > 0);
				console.answer("typeat 1 JTextField 6");
				console.answer("typeat 2 JTextField 3");
				ManagementModuleEditorTest.click(console, "last click OK");
				String menu = "http://127.0.0.1:" + tomcat.awaitPort() + "/shop/menu";
				for (String[] step : new String[][] { { "2", "Ok" }, { "5", "Caution" }, { "12", "Danger" } }) {
					List<String> tip = console.answer("nodetip " + transaction);
					for (long until = System.currentTimeMillis() + 60000; !tip.toString().contains(step[1] + "</b>")
							&& System.currentTimeMillis() < until; tip = console.answer("nodetip " + transaction)) {
						for (int request = 0; request < Integer.parseInt(step[0]); request++) {
							ExampleHost.get(menu);
						}
						Thread.sleep(7500);
					}
					assertTrue(tip.toString(), tip.toString().contains(step[1] + "</b>"));
				}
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
				List<String> location = console.await("graph", line -> line.matches("node Host .* > Agent +AppMapAgent + > jdbc%h2%mem%menu"), 30000);
				assertTrue(location.toString(), location.stream().anyMatch(line -> line.matches("node Host .* > Agent +AppMapAgent + > shop")));
				assertTrue(location.toString(), location.stream().anyMatch(line -> line.matches("node Host .* > Agent +AppMapAgent + > jdbc%h2%mem%menu")));
				// a backend's resource in the agent's tree has its location map too
				console.answer("tab Investigator Agents Tab");
				String backend = console.await("tree", row -> row.matches(".*AppMapAgent\\|Backends\\|[^|]+\\]"), 30000).stream()
						.filter(row -> row.matches(".*AppMapAgent\\|Backends\\|[^|]+\\]")).findFirst().orElse("Backends|none]");
				console.answer("select " + backend.substring(backend.lastIndexOf("Backends|"), backend.length() - 1));
				tabs = console.await("tabs", line -> line.startsWith("tab Preview Drawing View"), 30000);
				assertTrue(backend + " " + tabs, tabs.stream().anyMatch(line -> line.startsWith("tab Location Map")));
			}
		} finally {
			standIn.close();
			System.clearProperty("introscope.enterprisemanager.appmap.perspectives.enabled");
		}
	}

	/**
	 * Right-clicks the map's node (popupnode AT) and clicks the item of its menu, the right-click again where the menu did not
	 * show (on a loaded machine the map may still move its node between the position read and the click)
	 */
	private static void popup(ConsoleRun console, String at, String item) throws Exception {
		List<String> clicked = Arrays.asList();
		for (int click = 0; click < 4 && clicked.stream().noneMatch(line -> line.startsWith("clicked")); click++) {
			console.answer("popupnode " + at);
			clicked = console.await("menu " + item, line -> line.startsWith("clicked"), 15000);
		}
		assertTrue(item, clicked.stream().anyMatch(line -> line.startsWith("clicked")));
	}

	/**
	 * The location map's alert panel. The servlet tracer's additional metrics (name0) name the application, so
	 * the agent reports the shop's own metrics (Frontends|Apps|shop:...); an alert named as the panel looks it up,
	 * "shop: Responses Per Interval" (caution 3, danger 5), shows in the panel of the shop's node clicked on the agent's
	 * location map: OK, then caution and danger as more requests come in a timeslice; the URL's own metrics are still
	 * reported.
	 */
	@Test(timeout = 300000)
	public void theLocationMapsAlertPanelShowsTheAlertsStatus() throws Exception {
		ManagementModuleEditorTest.StandInOutput out = new ManagementModuleEditorTest.StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		File apps = File.createTempFile("apps", ".pbd");
		Files.write(apps.toPath(), Arrays.asList("SetTracerParameter: HttpServletTracer name0 Frontends|Apps|shop",
				"SetTracerParameter: HttpServletTracer usesametype0 true"));
		try (ExampleHost tomcat = new ExampleHost("AppMapAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "servlet.pbd", "appmap.pbd", apps.getAbsolutePath() }, AppMapTest.appMapProfile())) {
			String menu = "http://127.0.0.1:" + tomcat.awaitPort() + "/shop/menu";
			tomcat.awaitAgent(standIn.getStore());
			ExampleHost.get(menu);
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				ManagementModuleEditorTest.makeModuleAndGrouping(console, out, ".*AppMapAgent.*", "Frontends\\|Apps\\|shop:Responses Per Interval");
				ManagementModuleEditorTest.makeAlert(console, out, "shop: Responses Per Interval");
				// the agent's location map
				ManagementModuleEditorTest.click(console, "menu New Investigator Window");
				assertTrue(console.await("tab Investigator Agents Tab", line -> line.endsWith("selected"), 30000).size() > 0);
				console.await("tree", row -> row.endsWith("AppMapAgent|Frontends]"), 30000);
				for (long until = System.currentTimeMillis() + 60000; console.answer("tab Location Map").isEmpty() && System.currentTimeMillis() < until;) {
					console.answer("selectpath Agent, Agent]");
					Thread.sleep(2000);
				}
				console.await("graph", line -> line.matches("node Host .* > Agent +AppMapAgent + > shop"), 30000);
				// the shop's node clicked (until its panel shows the metric), each step's requests in one timeslice: the
				// panel's status of the metric (the map's alert colours: 11 green, 12 yellow, 13 red)
				for (String[] step : new String[][] { { "1", "11" }, { "4", "12" }, { "7", "13" } }) {
					String row = "row [" + step[1] + ", Responses Per Interval]";
					List<String> tables = console.answer("tables");
					for (long until = System.currentTimeMillis() + 90000; !tables.contains(row) && System.currentTimeMillis() < until;) {
						console.answer("clicknode 0 shop");
						for (int request = 0; request < Integer.parseInt(step[0]); request++) {
							ExampleHost.get(menu);
						}
						tables = console.await("tables", line -> line.equals(row), 20000);
					}
					assertTrue(tables.toString(), tables.contains(row));
				}
				// the URL's own metric still reported beside the application's, which shares its repository
				out.await(line -> line.matches("  Frontends\\|Apps\\|shop\\|URLs\\|[^|]+:Responses Per Interval: value=.*"));
			}
		} finally {
			standIn.close();
		}
	}
}
