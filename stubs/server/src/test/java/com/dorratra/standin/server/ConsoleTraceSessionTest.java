/*
 * A transaction trace session started in the desktop console (issue 13, the console's side) against the server's
 * stand-in and the example shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * With the example shop running with the agent, the console (ConsoleTraceSession) logs in to the stand-in, opens the
 * trace session dialog from its menu and starts a session for all agents with traces over 0 ms: the shop's orders
 * come into the traces window, the checkout with its duration, and its tree shows the traced price calls as
 * components.
 */
public class ConsoleTraceSessionTest {

	@Test(timeout = 150000)
	public void aSessionFromTheConsoleBringsTheShopsTracesIntoTheTracesWindow() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("ConsoleTracedShop", standIn.getPort(), new String[0], new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "ConsoleTracedShop");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleTraceSession.class.getName(), "0")) {
				// a checkout trace, its price calls as components, and the thread that takes the orders
				boolean[] seen = new boolean[2];
				Thread[] orders = new Thread[1];
				console.readUntil(line -> {
					if (line.startsWith("trace ") || line.startsWith("component ")) {
						System.out.println("console> " + line);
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
								// the test ended
							}
						}, "orders");
						orders[0].setDaemon(true);
						orders[0].start();
					}
					seen[0] |= line.startsWith("trace ") && line.contains("Shop|checkout");
					// the tree of the selected trace: the checkout, its price calls one level below it
					seen[1] |= line.startsWith("component 2 ") && line.contains("Shop|price");
					return seen[0] && seen[1];
				});
				assertTrue("a checkout trace in the traces window", seen[0]);
				assertTrue("its price calls as components", seen[1]);
			}
		} finally {
			standIn.close();
		}
	}
}
