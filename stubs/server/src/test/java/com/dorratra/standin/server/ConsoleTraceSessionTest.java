/*
 * A transaction trace session started in the desktop console (issue 13, the console's side) against the server's
 * stand-in and the example shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
		Process xvfb = null;
		Process console = null;
		try (AgentRun app = new AgentRun("ConsoleTracedShop", standIn.getPort(), new String[0], new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "ConsoleTracedShop");
			String display = System.getenv("DISPLAY");
			if (display == null || display.isEmpty()) {
				display = ":" + (190 + (int)(ProcessHandle.current().pid() % 100));
				xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24").redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				Thread.sleep(1500);
			}
			List<String> command = new ArrayList<String>();
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			List<String> classPath = new ArrayList<String>();
			for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
				// the framework's jar first: it holds the OSGi API in the version the framework implements
				classPath.add(new File(entry).getName().startsWith("org.eclipse.osgi-") ? 0 : classPath.size(), entry);
			}
			command.add("-cp");
			command.add(String.join(File.pathSeparator, classPath));
			command.add(ConsoleTraceSession.class.getName());
			command.add("0");
			for (String argument : new String[] { "-installbase", new File(System.getProperty("standin.consoleHome")).getAbsolutePath(),
					"-loginhost", "127.0.0.1", "-loginport", String.valueOf(standIn.getPort()), "-username", "Admin",
					"-passwd", "", "-loginimmediate" }) {
				command.add(argument);
			}
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
			builder.environment().put("DISPLAY", display);
			console = builder.start();
			boolean checkout = false;
			boolean price = false;
			Thread orders = null;
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = lines.readLine(); line != null && !(checkout && price); line = lines.readLine()) {
					if (line.startsWith("window ") || line.startsWith("trace ") || line.startsWith("component ")) {
						System.out.println("console> " + line);
					}
					// the session runs once its window shows: the shop takes an order of 3 items a second from then on
					if (line.startsWith("window com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceWindow")
							&& orders == null) {
						orders = new Thread(() -> {
							try {
								while (true) {
									app.send("3");
									Thread.sleep(1000);
								}
							} catch (Exception e) {
								// the test ended
							}
						}, "orders");
						orders.setDaemon(true);
						orders.start();
					}
					checkout |= line.startsWith("trace ") && line.contains("Shop|checkout");
					// the tree of the selected trace: the checkout, its price calls one level below it
					price |= line.startsWith("component 2 ") && line.contains("Shop|price");
				}
			}
			assertTrue("a checkout trace in the traces window", checkout);
			assertTrue("its price calls as components", price);
		} finally {
			if (console != null) {
				console.destroyForcibly().waitFor();
			}
			if (xvfb != null) {
				xvfb.destroy();
			}
			standIn.close();
		}
	}
}
