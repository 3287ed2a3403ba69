/*
 * The desktop console's screens (issue 12) on what the example application's agent sent to the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The example application runs with the agent; the console (ConsoleScreens, started as ConsoleLoginTest starts it)
 * logs in to the stand-in and opens the investigator from its menu, as a user would. Its tree shows the agent in the
 * super domain with the resources and metrics it reported.
 */
public class ConsoleScreensTest {

	@Test(timeout = 240000)
	public void theInvestigatorShowsTheAgentsMetricTree() throws Exception {
		// the stand-in is a server on its own: no application map
		System.setProperty("introscope.apm.feature.enabled", "false");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Process xvfb = null;
		Process console = null;
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("2");
			AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			String agent = standIn.getStore().getAgentNames().get(0);
			AgentRun.await("the orders' metrics", () -> standIn.getStore().getMetric(agent, "Shop|checkout:Responses Per Interval") != null);

			String display = System.getenv("DISPLAY");
			if (display == null || display.isEmpty()) {
				display = ":" + (190 + (int) (ProcessHandle.current().pid() % 100));
				xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24").redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				Thread.sleep(1500);
			}
			console = console(standIn.getPort(), display);
			Writer commands = new OutputStreamWriter(console.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader lines = new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8));
			// the console's menus show once it has logged in
			for (long deadline = System.currentTimeMillis() + 60000; answer(commands, lines, "menu New Investigator Window").isEmpty();
					Thread.sleep(1000)) {
				assertTrue("The console's menus did not show", System.currentTimeMillis() < deadline);
			}
			// the tree fills as its nodes are opened: SuperDomain, host, process, agent, then the agent's resources and metrics
			List<String> tree = new ArrayList<String>();
			for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline
					&& tree.stream().noneMatch(row -> row.endsWith("|Shop|checkout:Responses Per Interval]")); Thread.sleep(1000)) {
				tree = answer(commands, lines, "tree");
			}
			assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.startsWith("tree [ItemBrowser, SuperDomain, ")
					&& row.endsWith("|ShopAgent|Shop|checkout:Responses Per Interval]")));
			assertTrue(tree.toString(), tree.stream().anyMatch(row -> row.endsWith("|ShopAgent|Shop|price:Average Response Time (ms)]")));
		} finally {
			if (console != null) {
				console.destroyForcibly().waitFor();
			}
			if (xvfb != null) {
				xvfb.destroy();
			}
			standIn.close();
			System.clearProperty("introscope.apm.feature.enabled");
		}
	}

	/**
	 * @return the console's answer to the command: its "> " lines before "> done"
	 */
	private static List<String> answer(Writer commands, BufferedReader lines, String command) throws Exception {
		commands.write(command + "\n");
		commands.flush();
		List<String> answer = new ArrayList<String>();
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			if (line.equals("> done " + command)) {
				return answer;
			}
			if (line.startsWith("> ")) {
				System.out.println("console" + line);
				answer.add(line.substring(2));
			}
		}
		throw new AssertionError("The console ended before it answered " + command);
	}

	private static Process console(int port, String display) throws Exception {
		String home = new File(System.getProperty("standin.consoleHome")).getAbsolutePath();
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// the framework's jar first: it holds the OSGi API in the version the framework implements
		List<String> classPath = new ArrayList<String>();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			classPath.add(new File(entry).getName().startsWith("org.eclipse.osgi-") ? 0 : classPath.size(), entry);
		}
		command.add("-cp");
		command.add(String.join(File.pathSeparator, classPath));
		command.add(ConsoleScreens.class.getName());
		for (String argument : new String[] { "-installbase", home, "-loginhost", "127.0.0.1", "-loginport", String.valueOf(port),
				"-username", "Admin", "-passwd", "", "-loginimmediate" }) {
			command.add(argument);
		}
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", display);
		return builder.start();
	}
}
