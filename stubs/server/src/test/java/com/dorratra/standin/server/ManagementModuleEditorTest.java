/*
 * The desktop console's management module editor on what the example application's agent sent to the
 * server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The console opens the management module editor from its menu, makes a management module, a metric grouping in it
 * of the shop's checkout metric (an edit of it reverted) and an alert on that grouping, as a user would; the stand-in
 * keeps what it saves.
 */
public class ManagementModuleEditorTest {

	static final long kMillis = 60000;

	@Test(timeout = 300000)
	public void aMetricGroupingAndAnAlertOnItAreSaved() throws Exception {
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("2");
			AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				makeModuleAndGrouping(console, out);
				// an expression row added, then reverted: the grouping's own expressions show again
				click(console, "click Add");
				Thread.sleep(2000);
				click(console, "click Revert");
				List<String> reverted = java.util.Arrays.asList("text .*ShopAgent.*");
				List<String> agents = console.answer("texts FullAttributeAgentNameSpecifierTextField");
				for (long deadline = System.currentTimeMillis() + kMillis; !agents.equals(reverted) && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
					console.answer("click Revert"); // disabled, and so without effect, until the editor marked the added row dirty
					agents = console.answer("texts FullAttributeAgentNameSpecifierTextField");
				}
				assertTrue(agents.toString(), agents.equals(reverted));
				// a new alert gets a metric grouping of its own; it is pointed at the shop's
				click(console, "menu New Item Command Simple Alert Noun");
				click(console, "click OK");
				assertTrue(console.await("combo New Item Command Metric Grouping Noun", line -> line.startsWith("chose"), kMillis).size() > 0);
				click(console, "click Apply");
				String grouping = out.await(line -> line.startsWith("Construct changed: AESEID: type=MetricGrouping"));
				String groupingID = grouping.substring("Construct changed: ".length(), grouping.indexOf(" ESEMetricGrouping"));
				out.await(line -> line.startsWith("Construct changed: AESEID: type=Alert") && line.contains("metric grouping id: (" + groupingID + ")"));
				// the module's tree shows what the stand-in keeps
				List<String> tree = console.await("tree", row -> row.endsWith("Alert Plural Noun, New Item Command Simple Alert Noun]"), kMillis);
				assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.endsWith("Metric Grouping Plural Noun, New Item Command Metric Grouping Noun]")));
				// an active alert on "not equal to" takes danger and caution values that differ,
				// and a danger action delay of 600 hours is kept as such (in milliseconds, more than an int holds)
				console.answer("set Active State=true");
				assertTrue(console.answer("combo Not Equal To").size() > 0);
				assertTrue(console.answer("typeat 1 WilyLongTextField 5").size() > 0);
				assertTrue(console.answer("typeat 2 WilyLongTextField 3").size() > 0);
				assertTrue(console.answer("typeat 3 WilyIntegerTextField 600").size() > 0);
				assertTrue(console.answer("combo Hours").size() > 0);
				click(console, "click Apply");
				out.await(line -> line.startsWith("Construct changed: AESEID: type=Alert") && line.contains("comparison operator: 4, caution value: 3, danger value: 5")
						&& line.contains("danger action delay: 2160000sec"));
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * A new calculator of the grouping, the sum of its interval counts under a metric of its own, graphs in its
	 * editor's preview the checkouts of the shop's timeslices.
	 */
	@Test(timeout = 300000)
	public void aCalculatorGraphsTheCheckouts() throws Exception {
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp")) {
			AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				makeModuleAndGrouping(console, out);
				click(console, "menu New Item Command Calculator Noun");
				click(console, "click OK");
				assertTrue(console.await("combo New Item Command Metric Grouping Noun", line -> line.startsWith("chose"), kMillis).size() > 0);
				assertTrue(console.answer("combo Calculator Metric Type Interval Count").size() > 0);
				assertTrue(console.answer("type PathPicker Orders|Checkout:Responses").size() > 0);
				click(console, "click Apply");
				// each value graphed is the checkouts of one of the shop's timeslices that the stand-in received
				Predicate<String> checkouts = line -> line.matches("series 0: \\[.*[1-9].*") && Arrays.stream(line.replaceAll(".*\\[|\\]", "").split(", "))
						.allMatch(value -> standIn.getStore().getMetricData(Pattern.compile(".*"), Pattern.compile("Shop\\|checkout:Responses Per Interval"))
								.values().stream().flatMap(List::stream).anyMatch(data -> data.getDataValue().getValueAsDouble(0) == Double.parseDouble(value)));
				List<String> charts = console.await("charts", checkouts, kMillis);
				assertTrue(charts.toString(), charts.stream().anyMatch(checkouts));
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * A new alert downtime schedule opens in the editor with its schedule's duration (15 minutes, the default), and the
	 * duration steps up by 5 from there.
	 */
	@Test(timeout = 300000)
	public void aLoadedScheduleDurationSteps() throws Exception {
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			click(console, "menu New Manager Window");
			click(console, "menu New Item Command Bundle Noun");
			click(console, "click OK");
			out.await(line -> line.startsWith("Construct created: AESEID: type=ManagementModule"));
			click(console, "menu New Item Command Alert Downtime Schedule Noun");
			click(console, "click OK");
			List<String> spun = console.await("spin", line -> line.startsWith("spun 15 "), kMillis);
			assertTrue(spun.toString(), spun.contains("spun 15 20"));
		} finally {
			standIn.close();
		}
	}

	/**
	 * A module with a dashboard and an alert is copied from the editor's menu: the copy shows both in the tree;
	 * a second copy to the name now taken is refused with the console's message.
	 */
	@Test(timeout = 300000)
	public void aModuleIsCopiedWithItsDashboardAndAlert() throws Exception {
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			click(console, "menu New Manager Window");
			click(console, "menu New Item Command Bundle Noun");
			click(console, "click OK");
			out.await(line -> line.startsWith("Construct created: AESEID: type=ManagementModule"));
			click(console, "menu New Item Command Dashboard Noun");
			click(console, "click OK");
			click(console, "last menu Save");
			out.await(line -> line.startsWith("Construct created: AESEID: type=Dashboard"));
			click(console, "last menu Close Window Command");
			click(console, "menu New Item Command Simple Alert Noun");
			click(console, "click OK");
			out.await(line -> line.startsWith("Construct created: AESEID: type=Alert"));
			String copy = "Cloned Construct Default New Item Command Bundle Noun";
			copy(console);
			List<String> tree = console.await("tree", row -> row.endsWith(copy + ", Dashboard Plural Noun, New Item Command Dashboard Noun]"), kMillis);
			assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.endsWith(copy + ", Alert Plural Noun, New Item Command Simple Alert Noun]")));
			copy(console);
			assertTrue(console.readUntil(line -> line.startsWith("window javax.swing.JDialog")
					&& line.contains("A management module named " + copy + " exists already"), kMillis) != null);
		} finally {
			standIn.close();
		}
	}

	/**
	 * Shut Down Server, confirmed, in the editor's Server Menu: the stand-in stops listening after its answer,
	 * and the console, its server gone, shows its login window.
	 */
	@Test(timeout = 300000)
	public void shutDownServerEndsTheStandIn() throws Exception {
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		int port = standIn.getPort();
		try (ConsoleRun console = new ConsoleRun(port, ConsoleScreens.class.getName())) {
			click(console, "menu New Manager Window");
			click(console, "menu Shut Down Server Command");
			click(console, "last click Confirm Yes");
			out.await(line -> line.equals("Shut down by user Admin"));
			assertTrue(console.readUntil(line -> line.startsWith("window com.dorratra.introscope.console.thornhill.ui.nexus.NexusLoginDialog"), kMillis) != null);
			try (java.net.Socket socket = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
				throw new AssertionError("The stand-in still listens");
			} catch (java.net.ConnectException e) {
				// it has shut down
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * Copies the module "New Item Command Bundle Noun" to the copy's default name.
	 */
	private static void copy(ConsoleRun console) throws Exception {
		assertTrue(console.await("selectpath Bundle Plural Noun, New Item Command Bundle Noun]", line -> line.startsWith("selected"), kMillis).size() > 0);
		click(console, "menu Copy Bundle Noun New Item Command Bundle Noun");
		click(console, "last click OK");
	}

	/**
	 * Opens the management module editor, makes a module and in it a metric grouping of the agent's checkout
	 * responses, and waits until the stand-in has it.
	 */
	static void makeModuleAndGrouping(ConsoleRun console, StandInOutput out) throws Exception {
		makeModuleAndGrouping(console, out, ".*ShopAgent.*", "Shop\\|checkout:Responses Per Interval");
	}

	/**
	 * A module and a metric grouping of the agents and metric that the expressions match.
	 */
	static void makeModuleAndGrouping(ConsoleRun console, StandInOutput out, String agents, String metric) throws Exception {
		click(console, "menu New Manager Window");
		click(console, "menu New Item Command Bundle Noun");
		click(console, "click OK");
		out.await(line -> line.startsWith("Construct created: AESEID: type=ManagementModule"));
		click(console, "menu New Item Command Metric Grouping Noun");
		click(console, "click OK");
		out.await(line -> line.startsWith("Construct created: AESEID: type=MetricGrouping"));
		// the editor shows the grouping's expressions once it has loaded it; then its own agent expressions are chosen
		assertTrue(console.await("type FullAttributeAgentNameSpecifierTextField .*", line -> line.startsWith("typed"), kMillis).size() > 0);
		click(console, "click MGEPUse MGAgent Expressions");
		assertTrue(console.answer("type FullAttributeAgentNameSpecifierTextField " + agents).size() > 0);
		assertTrue(console.answer("type ThornhillAgentMetricSpecifierTextField " + metric).size() > 0);
		click(console, "click Apply");
		out.await(line -> line.startsWith("Construct changed: AESEID: type=MetricGrouping") && line.endsWith("   " + agents + "   " + metric));
	}

	/**
	 * A simple alert (named NAME where given) on the module's grouping, Greater Than, caution 3, danger 5, kept by the
	 * stand-in.
	 */
	static void makeAlert(ConsoleRun console, StandInOutput out, String name) throws Exception {
		click(console, "menu New Item Command Simple Alert Noun");
		if (name != null) {
			assertTrue(console.await("last type WilyTextField " + name, line -> line.startsWith("typed"), kMillis).size() > 0);
		}
		click(console, "click OK");
		assertTrue(console.await("combo New Item Command Metric Grouping Noun", line -> line.startsWith("chose"), kMillis).size() > 0);
		assertTrue(console.answer("combo Greater Than").size() > 0);
		assertTrue(console.answer("typeat 1 WilyLongTextField 5").size() > 0);
		assertTrue(console.answer("typeat 2 WilyLongTextField 3").size() > 0);
		click(console, "click Apply");
		out.await(line -> line.startsWith("Construct changed: AESEID: type=Alert") && line.contains("caution value: 3, danger value: 5"));
	}

	/**
	 * Repeats the click until what it clicks shows.
	 */
	static void click(ConsoleRun console, String command) throws Exception {
		assertTrue(command, console.await(command, line -> line.startsWith("clicked"), kMillis).size() > 0);
	}

	/**
	 * The stand-in's output, kept as it is printed.
	 */
	static final class StandInOutput extends PrintStream {
		private final List<String> fLines = new CopyOnWriteArrayList<String>();

		StandInOutput() {
			super(System.out, true);
		}

		@Override
		public void println(String line) {
			fLines.add(line);
			super.println(line);
		}

		String await(Predicate<String> test) throws InterruptedException {
			for (long deadline = System.currentTimeMillis() + kMillis; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
				for (String line : fLines) {
					if (test.test(line)) {
						return line;
					}
				}
			}
			throw new AssertionError("The stand-in did not print the line awaited");
		}
	}
}
