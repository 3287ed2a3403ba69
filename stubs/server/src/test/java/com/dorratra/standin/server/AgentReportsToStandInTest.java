/*
 * The agent's end-to-end run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Starts the example application with the agent of the built install layout (system property standin.agentHome)
 * pointed at a loopback port where no server listens yet: the agent keeps retrying; once the stand-in listens there,
 * the agent connects under its profile's name, and the traced methods' metrics of the orders the test then places
 * arrive with the counts of those orders.
 */
public class AgentReportsToStandInTest {

	private static final long kTimeoutMillis = 90000;

	@Test(timeout = 240000)
	public void agentRetriesUntilTheStandInListensThenReportsTheTracedMethods() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		String agentName = readProfile(agentHome).getProperty("introscope.agent.agentName");
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + new File(agentHome, "Agent.jar"),
				"-Dintroscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=127.0.0.1",
				"-Dintroscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=" + port,
				"-cp", System.getProperty("standin.appClassPath"), "example.shop.ShopApp", "-")
				.redirectErrorStream(true).start();
		Lines output = new Lines(app.getInputStream());
		ServerStandIn standIn = null;
		try {
			await("the agent's failed attempts to connect", () -> output.count("Failed to connect to") >= 2);

			standIn = new ServerStandIn(port, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
					System.out);
			AgentDataStore store = standIn.getStore();
			await("the agent's first timeslice", () -> store.getAgentNames().size() == 1
					&& !store.getMetricNames(store.getAgentNames().get(0)).isEmpty());
			String agent = store.getAgentNames().get(0);
			assertTrue(agent, agent.endsWith("|" + agentName));

			int[] orders = { 1, 2, 3, 4, 5 };
			Writer input = new OutputStreamWriter(app.getOutputStream(), StandardCharsets.UTF_8);
			for (int items : orders) {
				input.write(items + "\n");
			}
			input.flush();
			await("the orders' metrics", () -> total(store, agent, "Shop|checkout:Responses Per Interval") >= orders.length
					&& total(store, agent, "Shop|price:Responses Per Interval") >= 15);
			assertEquals(orders.length, total(store, agent, "Shop|checkout:Responses Per Interval"), 0);
			assertEquals(1 + 2 + 3 + 4 + 5, total(store, agent, "Shop|price:Responses Per Interval"), 0);
			AgentDataStore.MetricTotals time = store.getMetric(agent, "Shop|checkout:Average Response Time (ms)");
			assertEquals(orders.length, time.getDataPointCount());
			// an order sleeps 10 ms per item
			assertTrue("minimum " + time.getMinimum(), time.getMinimum() >= 10);
			assertTrue("maximum " + time.getMaximum(), time.getMaximum() >= 50);
			// the services all start, and no extension of a host that the JVM lacks runs (core/ext-optional's)
			assertEquals(0, output.count("Exception Loading Service class"));
			assertEquals(0, output.count("ERROR_IN_BW_DEPLOYMENT_INFO"));
			// the agent's attributes and database monitoring's graph reach the stand-in's remote HTTP call service; the
			// persistence lock files are made in the profile's hotdeploy folder; the capture log limit needs no value
			await("the agent's attributes", () -> output.count("attributes sent to EM successfully") >= 1);
			assertEquals(0, output.count("RemoteHttpCallClient.doPost()") + output.count("Cannot create the lock file")
					+ output.count("invalid default value"));
		} finally {
			app.destroyForcibly();
			if (standIn != null) {
				standIn.close();
			}
		}
	}

	/**
	 * Failback: with two servers in the connection order and a failback interval, the agent that found only the second
	 * listening goes back to the first once it listens.
	 */
	@Test(timeout = 240000)
	public void agentFailsBackToTheFirstServerOnceItListens() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		int first = freePort();
		ServerStandIn second = new ServerStandIn(0, new SystemOutFeedbackChannel("Second stand-in", SeverityLevel.WARN),
				System.out);
		ServerStandIn standIn = null;
		String server = "-Dintroscope.agent.enterprisemanager.transport.tcp.";
		Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + new File(agentHome, "Agent.jar"),
				"-Dintroscope.agent.enterprisemanager.connectionorder=A,B", server + "host.A=127.0.0.1",
				server + "port.A=" + first, server + "host.B=127.0.0.1", server + "port.B=" + second.getPort(),
				"-Dintroscope.agent.enterprisemanager.failbackRetryIntervalInSeconds=10",
				"-cp", System.getProperty("standin.appClassPath"), "example.shop.ShopApp", "-")
				.redirectErrorStream(true).start();
		new Lines(app.getInputStream());
		try {
			await("the agent on the second server", () -> second.getStore().getAgentNames().size() == 1);
			standIn = new ServerStandIn(first, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
					System.out);
			AgentDataStore store = standIn.getStore();
			await("the agent back on the first server", () -> store.getAgentNames().size() == 1);
		} finally {
			app.destroyForcibly();
			second.close();
			if (standIn != null) {
				standIn.close();
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	private static double total(AgentDataStore store, String agent, String metric) {
		AgentDataStore.MetricTotals totals = store.getMetric(agent, metric);
		return totals == null ? 0 : totals.getValueSum();
	}

	private static Properties readProfile(File agentHome) throws IOException {
		Properties profile = new Properties();
		try (InputStream in = new FileInputStream(new File(agentHome, "core/config/IntroscopeAgent.profile"))) {
			profile.load(in);
		}
		return profile;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + kTimeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	/**
	 * The lines a process prints, read as they come and echoed.
	 */
	private static final class Lines {
		private final List<String> fLines = new ArrayList<String>();

		Lines(InputStream in) {
			Thread reader = new Thread(() -> {
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					for (String line = lines.readLine(); line != null; line = lines.readLine()) {
						System.out.println("app> " + line);
						synchronized (fLines) {
							fLines.add(line);
						}
					}
				} catch (IOException e) {
					// the process ended
				}
			}, "app output");
			reader.setDaemon(true);
			reader.start();
		}

		int count(String text) {
			synchronized (fLines) {
				return (int) fLines.stream().filter(line -> line.contains(text)).count();
			}
		}
	}
}
