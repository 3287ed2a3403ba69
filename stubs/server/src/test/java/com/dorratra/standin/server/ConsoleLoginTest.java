/*
 * The desktop console's login against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console starts through its launcher in the installation the build lays out (system property
 * standin.consoleHome), with the command line its users give (-loginhost, -loginport, -username, -passwd,
 * -loginimmediate), on a display: the one of DISPLAY, else an Xvfb the test starts. Logging in as the stand-in's
 * user (Admin, empty password) opens the dashboards window; a wrong password shows the refusal over the login
 * window. No message bundle that the console names is missing.
 */
public class ConsoleLoginTest {

	private static ServerStandIn sStandIn;
	private static Process sXvfb;
	private static String sDisplay;
	private static final List<Process> sConsoles = new ArrayList<Process>();

	@BeforeClass
	public static void startTheStandInAndADisplay() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sDisplay = System.getenv("DISPLAY");
		if (sDisplay == null || sDisplay.isEmpty()) {
			sDisplay = ":" + (90 + (int)(ProcessHandle.current().pid() % 100));
			sXvfb = new ProcessBuilder("Xvfb", sDisplay, "-screen", "0", "1280x1024x24").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Thread.sleep(1500);
		}
	}

	@AfterClass
	public static void stop() {
		// a console that a timed-out run left behind
		for (Process console : sConsoles) {
			console.destroyForcibly();
		}
		sStandIn.close();
		if (sXvfb != null) {
			sXvfb.destroy();
		}
	}

	@Test(timeout = 180000)
	public void theStandInsUserOpensTheDashboardsWindowAndAWrongPasswordIsRefused() throws Exception {
		String refusal = console("wrong", "Invalid user name or password");
		assertTrue(refusal, refusal.contains("JDialog"));
		String dashboards = console("", "DashboardsViewerWindow");
		assertTrue(dashboards, dashboards.startsWith("window com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow"));
	}

	/**
	 * A second start in single-instance mode hands its command line to the running console
	 * (ThornhillUIConsole.java); this one ends with the empty password, which the hand-over drops, so the running
	 * console cannot read it: it stays running.
	 */
	@Test(timeout = 180000)
	public void aSecondStartLeavesTheRunningConsoleRunning() throws Exception {
		String home = new File(System.getProperty("standin.consoleHome")).getAbsolutePath();
		new File(home, "config/IntroscopeWorkstationSingleInstance.properties").delete();
		Process running = start("-singleinstance", "-loginimmediate", "-passwd", "");
		try {
			await(running, "DashboardsViewerWindow");
			Process second = start("-singleinstance", "-passwd", "");
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8))) {
				while (lines.readLine() != null) {
					// until the second start ends
				}
			}
			assertEquals(0, second.waitFor());
			Thread.sleep(5000);
			assertTrue(running.isAlive());
		} finally {
			running.destroyForcibly().waitFor();
			new File(home, "config/IntroscopeWorkstationSingleInstance.properties").delete();
		}
	}

	/**
	 * Runs the console with the password until it shows a window whose line holds the text.
	 *
	 * @return that line
	 */
	private static String console(String password, String text) throws IOException, InterruptedException {
		Process process = start("-passwd", password, "-loginimmediate");
		try {
			return await(process, text);
		} finally {
			process.destroyForcibly().waitFor();
		}
	}

	/**
	 * Starts the console logging in to the stand-in as Admin, with the further arguments.
	 */
	private static Process start(String... arguments) throws IOException {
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
		command.add(ConsoleWindows.class.getName());
		for (String argument : new String[] { "-installbase", home, "-loginhost", "127.0.0.1", "-loginport",
				String.valueOf(sStandIn.getPort()), "-username", "Admin" }) {
			command.add(argument);
		}
		command.addAll(Arrays.asList(arguments));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", sDisplay);
		Process process = builder.start();
		sConsoles.add(process);
		return process;
	}

	/**
	 * Reads the console's output until it shows a window whose line holds the text.
	 *
	 * @return that line
	 */
	private static String await(Process process, String text) throws IOException {
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				// every message bundle the console's localizer names ships with it
				assertFalse(line, line.matches(".*Resource bundle .* not found"));
				if (line.startsWith("window ")) {
					System.out.println("console> " + line);
					if (line.contains(text)) {
						return line;
					}
				}
			}
			throw new AssertionError("The console ended without a window showing " + text);
		}
	}
}
