/*
 * Dynamic instrumentation from the desktop console: the console's request passed by the server's stand-in
 * to the example shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The console (ConsoleScreens) logs in; then the example shop runs with the agent, its dynamic instrumentation on; no
 * directive traces Shop.pack, which the checkout calls. In the console a trace session over 0 ms brings the checkout's
 * trace; from the context menu of the checkout in its trace view the user adds temporary instrumentation to all the
 * methods it calls and confirms it. The stand-in passes the request
 * (IAgentDynamicInstrumentationProxyServiceWithCallbacks) to the agent's AgentDynamicInstrumentationBean and its answer
 * back to the console. The agent traces the methods the checkout calls, among them Shop.pack, whose metric reaches the
 * stand-in and shows in the investigator. Then the menus of Shop.pack's components in newer traces make it
 * permanent and remove it, through the stand-in's relays of the console's requests.
 */
public class ConsoleDynamicInstrumentationTest {

	@Test(timeout = 300000)
	public void temporaryInstrumentationFromATraceReachesTheAgent() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.autoprobe.dynamicinstrument.enabled", "true");
		profile.setProperty("introscope.agent.remoteagentdynamicinstrumentation.enabled", "true");
		// the compiler log writes the calls of each method it sees at once (a small application fills no batch); the
		// shop's class loads with the first order, once the agent's dynamic instrumentation has its database
		profile.setProperty("introscope.agent.remoteagentdynamicinstrumentation.logBatchSize", "1");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				System.out.write(b);
				printed.write(b);
			}
		}, true);
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			// the console has logged in before the agent's dynamic instrumentation is ready
			assertTrue(console.readUntil(line -> line.startsWith("window com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow")) != null);
			try (AgentRun shop = new AgentRun("InstrumentedShop", standIn.getPort(), new String[0], profile, new String[0],
					"example.shop.ShopApp", "-")) {
				String agent = AgentRun.awaitAgent(standIn.getStore(), "InstrumentedShop");
				AgentRun.await("the agent's dynamic instrumentation", () -> (standIn.getStore().getDynamicInstrumentationStatus(agent) & 1) == 1);
				assertTrue(!console.await("menu ITTNew Session Action", line -> line.startsWith("clicked"), 60000).isEmpty());
				assertTrue(!console.await("type WilyTimeTextField 0", line -> line.startsWith("typed"), 30000).isEmpty());
				console.answer("click OK");
				Thread orders = new Thread(() -> {
					try {
						while (true) {
							shop.send("3");
							Thread.sleep(1000);
						}
					} catch (Exception e) {
						// the test ended
					}
				}, "orders");
				orders.setDaemon(true);
				orders.start();
				assertTrue(!console.await("row Shop|checkout", line -> line.endsWith("selected"), 60000).isEmpty());
				assertTrue(!console.await("tab Trace View", line -> line.endsWith("selected"), 30000).isEmpty());
				// the first segment of the trace view is its root, the checkout
				popup(console, "CakeSegment", "Add To All Called Methods");
				assertTrue(!console.await("click OKButton", line -> line.startsWith("clicked"), 30000).isEmpty());
				AgentRun.await("the agent's answer", () -> printed.toString(StandardCharsets.UTF_8).contains("The agent's answer: status 0"));
				console.answer("shot /tmp/di.png");
				assertTrue(printed.toString(StandardCharsets.UTF_8).contains(
						"Agent " + agent + ": temporary instrumentation of the calls of example.shop.Shop.checkout(I)J"));
				// the agent instruments Shop.pack, called from the checkout (the compiler log kept the calls of each
				// method), and the orders bring its metric to the stand-in and into the investigator
				AgentRun.await("the metric of Shop.pack", () -> {
					AgentDataStore.MetricTotals pack = standIn.getStore().getMetric(agent,
							"Temporary Instrumentation|Shop|checkout called pack in Shop (DI):Responses Per Interval");
					return pack != null && pack.getValueSum() > 0;
				});
				// its directives stored, the agent stays instrumentable and offers their export and removal (flags 1, 2, 4)
				AgentRun.await("the agent's directives to export and remove", () -> (standIn.getStore().getDynamicInstrumentationStatus(agent) & 7) == 7);
				assertTrue(!console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 30000).isEmpty());
				assertTrue(!console.await("tree", row -> row.endsWith(", checkout called pack in Shop (DI)]"), 60000).isEmpty());
				console.answer("tab Investigator Agents Tab");
				console.answer("selectpath checkout called pack in Shop (DI):Responses Per Interval]");
				console.answer("shot /tmp/di-investigator.png");
				// the newest checkout trace's temporary Shop.pack component is made permanent from its menu (the
				// dialog opens once the agent's tracer types, groups, labels and methods have come); a newer trace's permanent
				// one is removed
				for (String[] item : new String[][] { { "called pack", "Permanent Instrumentation Util", "permanent instrumentation of" },
						{ "Shop_pack", "Remove Instrumentation", "removal of" } }) {
					popup(console, "CakeSegment " + item[0], item[1]);
					if (item[0].equals("called pack")) {
						// the example's agent has no tracer groups: the user names a new one
						assertTrue(!console.await("click Label New Group", line -> line.startsWith("clicked"), 60000).isEmpty());
						console.answer("last typeat 3 WilyTextField Shop");
					}
					assertTrue(!console.await("click Button Ok", line -> line.startsWith("clicked"), 30000).isEmpty());
					String request = "Agent " + agent + ": " + item[2] + " example.shop.Shop.pack";
					AgentRun.await(request, () -> printed.toString(StandardCharsets.UTF_8).contains(request));
					AgentRun.await("the agent's answer to " + item[1], () -> {
						String after = printed.toString(StandardCharsets.UTF_8);
						return after.substring(after.indexOf(request)).contains("The agent's answer: status 0");
					});
					// the agent answers "busy" until its status heartbeat (7.5 s) has read its changed instrumentation (the
					// console takes the temporary one away 2 s after the permanent one is added)
					Thread.sleep(20000);
				}
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * Right-clicks the trace view's segment ("popup SEGMENT") and clicks the item of its menu, within 90 s: where no such
	 * segment shows, the newest checkout trace is shown first; where the menu lacks the item, the segment is right-clicked
	 * again (the menu is made at the right-click from the console's copy of the agent's state, which can lag behind)
	 */
	private static void popup(ConsoleRun console, String segment, String item) throws Exception {
		Pattern time = Pattern.compile("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d");
		for (long end = System.currentTimeMillis() + 90000; true; Thread.sleep(1000)) {
			assertTrue(item, System.currentTimeMillis() < end);
			if (console.answer("popup " + segment).isEmpty()) {
				console.answer("row " + console.answer("tables").stream().filter(row -> row.contains("Shop|checkout")).map(time::matcher)
						.filter(Matcher::find).map(Matcher::group).max(String::compareTo).get());
				console.answer("tab Trace View");
			} else if (console.await("menu " + item, line -> line.startsWith("clicked"), 15000).stream().anyMatch(line -> line.startsWith("clicked"))) {
				return;
			}
		}
	}
}
