/*
 * A transaction trace session started in the desktop console (the console's side) against the server's
 * stand-in and the example shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * With the example shop running with the agent, the console (ConsoleTraceSession) logs in to the stand-in, opens the
 * trace session dialog from its menu and starts a session for all agents with traces over 0 ms: the shop's orders
 * come into the traces window, the checkout with its duration, and its tree shows the traced price calls as
 * components. The shop takes orders while a session's window shows; a console that ends without logging out is
 * followed by another, whose session gets the checkouts one after the other. The windows find a text for each key
 * they look up (the duration column's keys, which TimeUnitsHelper's keys give).
 */
public class ConsoleTraceSessionTest {

	@Test(timeout = 300000)
	public void aSessionFromTheConsoleBringsTheShopsTracesIntoTheTracesWindow() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("ConsoleTracedShop", standIn.getPort(), new String[0], new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "ConsoleTracedShop");
			assertTrue("a checkout trace, its price calls as components", session(standIn.getPort(), app, 1));
			assertTrue("the next console's session: twenty checkouts", session(standIn.getPort(), app, 20));
		} finally {
			standIn.close();
		}
	}

	/**
	 * Runs a console that starts a session and ends without logging out once its traces window shows the checkouts and
	 * the price calls of the selected one (or after two minutes).
	 *
	 * @return whether it showed them
	 */
	private static boolean session(int port, AgentRun app, int checkouts) throws Exception {
		try (ConsoleRun console = new ConsoleRun(port, ConsoleTraceSession.class.getName(), "0")) {
			Set<String> traces = new HashSet<String>();
			boolean[] components = new boolean[1];
			Thread[] orders = new Thread[1];
			List<String> unlocalized = new ArrayList<String>();
			try {
				boolean shown = console.readUntil(line -> {
					if (line.startsWith("trace ") || line.startsWith("component ")) {
						System.out.println("console> " + line);
					}
					if (line.contains("No localized text for key")) {
						unlocalized.add(line);
					}
					// the session runs once its window shows: the shop takes an order of 3 items a second from then on
					if (line.startsWith("window com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceWindow")
							&& orders[0] == null) {
						orders[0] = new Thread(() -> {
							try {
								while (true) {
									app.send("3");
									Thread.sleep(1000);
								}
							} catch (Exception e) {
								// the console ended
							}
						}, "orders");
						orders[0].setDaemon(true);
						orders[0].start();
					}
					// a checkout trace (a row with its time), and the tree of the selected one: its price calls one level below
					if (line.matches("trace .*\\d\\d:\\d\\d:\\d\\d .*Shop\\|checkout.*")) {
						traces.add(line);
					}
					components[0] |= line.startsWith("component 2 ") && line.contains("Shop|price");
					return traces.size() >= checkouts && components[0];
				}, 120000) != null;
				assertEquals(new ArrayList<String>(), unlocalized);
				return shown;
			} finally {
				if (orders[0] != null) {
					orders[0].interrupt();
				}
				// the last order's trace comes in (with the agent's next timeslice) before the console ends
				Thread.sleep(10000);
			}
		}
	}
}
