/*
 * The desktop console's dashboard editor and viewer against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * In a management module with a metric grouping of the shop's checkout metric, the console makes a new dashboard
 * from the dashboard viewer's menu, draws a graph widget with the editor's graph tool, gives it the grouping as its
 * data (its graph then draws the metric) and saves it; the stand-in keeps it, and the viewer opens it again from its
 * list, its graph drawing the metric, live and then over a custom time range, which it keeps while the shop takes orders;
 * the data lens over that range lists the shop's agent.
 */
public class DashboardEditorTest {

	@Test(timeout = 300000)
	public void aDashboardWithAGraphIsSavedAndReopened() throws Exception {
		ManagementModuleEditorTest.StandInOutput out = new ManagementModuleEditorTest.StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp")) {
			AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				ManagementModuleEditorTest.makeModuleAndGrouping(console, out);
				// the viewer's menu (its window is the first): a new dashboard in the module, in the editor
				ManagementModuleEditorTest.click(console, "menu New Item Command Dashboard Noun");
				ManagementModuleEditorTest.click(console, "click OK");
				ManagementModuleEditorTest.click(console, "tool Graph Widget");
				assertTrue(console.answer("drag ThornhillEditorDrawingView 100 100 400 300").size() > 0);
				// the graph selected by a click on it (on its viewer, as a user's mouse), its data options: the metric grouping
				assertTrue(console.answer("last drag LiveGraphMetricViewer 100 50 100 50").size() > 0);
				assertTrue(console.answer("last open Properties Menu").size() > 0);
				ManagementModuleEditorTest.click(console, "last menu Data Options Menu Item");
				assertTrue(console.await("last list Metric Grouping Noun", line -> line.startsWith("listed"), ManagementModuleEditorTest.kMillis).size() > 0);
				assertTrue(console.await("last row New Item Command Metric Grouping Noun", line -> line.endsWith("selected"),
						ManagementModuleEditorTest.kMillis).size() > 0);
				ManagementModuleEditorTest.click(console, "last click OK");
				// the graph draws the grouping's metric: the checkout's responses the stand-in has
				Predicate<String> values = line -> line.matches("series \\d+: \\[\\d.*");
				assertTrue(console.await("last charts", values, ManagementModuleEditorTest.kMillis).stream().anyMatch(values));
				ManagementModuleEditorTest.click(console, "last menu Save");
				out.await(line -> line.startsWith("Construct created: AESEID: type=Dashboard")
						&& line.contains("ESEDashboardDescriptor:name = New Item Command Dashboard Noun"));
				// the editor closes; the viewer lists the dashboard the stand-in keeps and opens it
				ManagementModuleEditorTest.click(console, "last menu Close Window Command");
				assertTrue(console.await("pick New Item Command Dashboard Noun", line -> line.startsWith("picked"),
						ManagementModuleEditorTest.kMillis).size() > 0);
				assertTrue(console.answer("combos").contains("combo [New Item Command Dashboard Noun]"));
				// its graph draws the metric again
				List<String> charts = console.await("charts", values, ManagementModuleEditorTest.kMillis);
				assertTrue(charts.toString(), charts.stream().anyMatch(values));
				// the viewer's time range: a custom range, from the dialog the range box opens (the manager window closed first,
				// it has a range box too); the graph then shows the metric's history
				ManagementModuleEditorTest.click(console, "last menu Close Window Command");
				// (a live view offers no custom range: the live button turns it off first, the graph then shows the last minutes)
				Set<String> queries = Collections.newSetFromMap(new IdentityHashMap<String, Boolean>());
				Predicate<String> historical = line -> line.startsWith("Metric data query of <All>   .*ShopAgent.*   Shop\\|checkout:Responses Per Interval")
						&& (queries.add(line) || true);
				ManagementModuleEditorTest.click(console, "click Historical Metric Controller Live Menu Item");
				out.await(historical);
				assertTrue(console.answer("combo Historical Metric Controller Custom Range No Dots Menu Item").size() > 0);
				ManagementModuleEditorTest.click(console, "last click OK");
				out.await(line -> historical.test(line) && queries.size() > 1);
				charts = console.await("charts", values, ManagementModuleEditorTest.kMillis);
				assertTrue(charts.toString(), charts.stream().anyMatch(values));
				// a user looks at the range a while (the shop taking orders): no live query draws into the view any more
				Thread.sleep(30000);
				assertEquals(charts, console.answer("charts"));
				// the data lens over the range lists the agents the stand-in had then
				ManagementModuleEditorTest.click(console, "click Dashboard Lens");
				List<String> agents = console.await("tables", line -> line.contains("ShopAgent"), ManagementModuleEditorTest.kMillis);
				assertTrue(agents.toString(), agents.stream().anyMatch(line -> line.contains("ShopAgent")));
			}
		} finally {
			standIn.close();
		}
	}
	/**
	 * A dashboard's traffic light bound to an alert on the checkout responses (caution 3, danger 5) shows its
	 * status from the stand-in's IAlertDataManager: OK, then caution and danger as more orders come in a timeslice, its lamp
	 * of that level lit on the screen.
	 */
	@Test(timeout = 300000)
	public void anAlertLightShowsTheAlertsStatus() throws Exception {
		ManagementModuleEditorTest.StandInOutput out = new ManagementModuleEditorTest.StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("1");
			AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				ManagementModuleEditorTest.makeModuleAndGrouping(console, out);
				ManagementModuleEditorTest.makeAlert(console, out, null);
				ManagementModuleEditorTest.click(console, "menu New Item Command Dashboard Noun");
				ManagementModuleEditorTest.click(console, "click OK");
				ManagementModuleEditorTest.click(console, "tool Traffic Light Widget");
				assertTrue(console.answer("drag ThornhillEditorDrawingView 100 100 200 200").size() > 0);
				assertTrue(console.answer("last drag AlertComponent 50 50 50 50").size() > 0);
				assertTrue(console.answer("last open Properties Menu").size() > 0);
				ManagementModuleEditorTest.click(console, "last menu Data Options Menu Item");
				assertTrue(console.await("last row New Item Command Simple Alert Noun", line -> line.endsWith("selected"),
						ManagementModuleEditorTest.kMillis).size() > 0);
				ManagementModuleEditorTest.click(console, "last click OK");
				// each step's orders in one timeslice, after the light showed the last step's
				for (String[] orders : new String[][] { { "1", "Normal Tooltip", "green" }, { "3", "Caution Tooltip", "yellow" }, { "6", "Danger Tooltip", "red" } }) {
					shop.send(Collections.nCopies(Integer.parseInt(orders[0]), "1").toArray(new String[0]));
					List<String> tips = console.await("tips AlertComponent", line -> line.equals("tip " + orders[1]), ManagementModuleEditorTest.kMillis);
					assertTrue(tips.toString(), tips.contains("tip " + orders[1]));
					// its lamp lit on the screen
					List<String> lamps = console.await("lamps AlertComponent", line -> line.equals("lamps [" + orders[2] + "]"), 10000);
					assertTrue(lamps.toString(), lamps.contains("lamps [" + orders[2] + "]"));
				}
			}
		} finally {
			standIn.close();
		}
	}
}
