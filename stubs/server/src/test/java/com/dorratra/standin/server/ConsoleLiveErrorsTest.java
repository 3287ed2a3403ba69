/*
 * The desktop console's live error viewer against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * The example shop runs with the agent; the console (ConsoleScreens) opens the live error viewer from its menu (the
 * stand-in has the error detector feature): the viewer fills with the last hour's error snapshots that the stand-in
 * kept (a query "type:ErrorSnapshot") and subscribes to the agents' error snapshots to come (MagicWorkstationAllErrorsFilter).
 * An order that fails then shows in the viewer as a row with the checkout's error message; the row selected shows
 * the snapshot in the detail pane.
 */
public class ConsoleLiveErrorsTest {

	@Test(timeout = 240000)
	public void theLiveErrorViewerSubscribesToTheErrorSnapshots() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				System.out.write(b);
				printed.write(b);
			}
		}, true);
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("FailingShop", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "FailingShop");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertTrue(!console.await("menu ITTView Live Errors Action", line -> line.startsWith("clicked"), 60000).isEmpty());
				assertTrue(console.readUntil(line -> line.startsWith(
						"window com.dorratra.introscope.console.thornhill.ui.transactiontrace.LiveErrorViewerWindow")) != null);
				AgentRun.await("the viewer's query and subscription", () -> printed.toString(StandardCharsets.UTF_8).contains(
						"Event query type:ErrorSnapshot") && printed.toString(StandardCharsets.UTF_8).contains(
						"Transaction trace subscription: All Error Snapshots"));
				// an order of no items fails: the agent's error snapshot of it comes into the viewer's table
				shop.send("0", "0", "0");
				assertTrue(console.await("tables", line -> line.contains("An order of 0 items"), 90000).stream()
						.anyMatch(line -> line.startsWith("row ") && line.contains("Shop|checkout: java.lang.IllegalArgumentException")));
				// the selected row's snapshot shows in the detail pane: its components with their parameters
				console.answer("row An order of 0 items");
				List<String> detail = console.await("tree", line -> line.contains("Error Message: "), 30000);
				assertTrue(detail.toString(), detail.stream().anyMatch(line -> line.contains("Error Message: ") && line.contains("An order of 0 items")));
			}
		} finally {
			standIn.close();
		}
	}
}
