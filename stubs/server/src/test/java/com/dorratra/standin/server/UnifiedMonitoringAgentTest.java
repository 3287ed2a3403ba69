/*
 * The unified monitoring agent's end-to-end run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.AgentReportsToStandInTest.await;
import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts the unified monitoring agent of the built install layout (UnifiedMonitoringAgent.jar) on an installation
 * folder of its own whose profile adds a stateless EPAgent plugin (a shell command that prints a metric line), the
 * remote-probe collector's port and the Node.js directives; the stand-in's address comes from environment settings,
 * as the agent reads them. The example Node.js probe (example/nodejs/probe.js, run with node) then reports two HTTP
 * requests and a metric of its application over ARF: they arrive as each request's frontend metrics under its own URL,
 * a transaction trace and the metric.
 */
public class UnifiedMonitoringAgentTest {

	@Test(timeout = 150000)
	public void pluginMetricsAndARemoteProbesEventsReachTheStandIn() throws Exception {
		Path layout = new File(System.getProperty("standin.agentHome")).toPath();
		Path home = installation("uma");
		int collectorPort = freePort();
		File profileFile = home.resolve("core/config/IntroscopeAgent.profile").toFile();
		Properties profile = new Properties();
		try (InputStream in = new FileInputStream(profileFile)) {
			profile.load(in);
		}
		profile.setProperty("introscope.agent.agentName", "UMA");
		profile.setProperty("introscope.autoprobe.directivesFile", profile.getProperty("introscope.autoprobe.directivesFile") + ",nodejs.pbd");
		profile.setProperty("introscope.epagent.plugins.stateless.names", "Answer");
		profile.setProperty("introscope.epagent.stateless.Answer.command", "sh -c \"echo 'UMA Test|Plugin:Answer='$((6*7))\"");
		profile.setProperty("introscope.epagent.stateless.Answer.delayInSeconds", "1");
		profile.setProperty("introscope.remoteagent.collector.tcp.port", String.valueOf(collectorPort));
		try (OutputStream out = new FileOutputStream(profileFile)) {
			profile.store(out, null);
		}
		File probe = home.resolve("probe.js").toFile();
		try (InputStream in = UnifiedMonitoringAgentTest.class.getResourceAsStream("/example/nodejs/probe.js")) {
			Files.copy(in, probe.toPath());
		}
		Process agent = null;
		Process node = null;
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try {
			ProcessBuilder start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
					layout.resolve("UnifiedMonitoringAgent.jar").toString(), "-installbase", home.toString())
					.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("uma.log").toFile());
			start.environment().put("introscope_agent_enterprisemanager_transport_tcp_host_DEFAULT", "127.0.0.1");
			start.environment().put("introscope_agent_enterprisemanager_transport_tcp_port_DEFAULT", String.valueOf(standIn.getPort()));
			agent = start.start();
			AgentDataStore store = standIn.getStore();
			await("the plugin's metric", () -> arrived(store, "|UMA", "UMA Test|Plugin:Answer"));
			assertEquals(42, store.getMetric(agentName(store, "|UMA"), "UMA Test|Plugin:Answer").getMaximum(), 0);
			await("the collector's port", () -> listens(collectorPort));
			node = new ProcessBuilder("node", probe.getPath(), String.valueOf(collectorPort), "/orders", "/cart").redirectErrorStream(true)
					.redirectOutput(home.resolve("probe.log").toFile()).start();
			String request = "Frontends|Apps|shop|URLs|/orders:";
			await("the probe's request, its trace and metric", () -> arrived(store, "|node|shop", request + "Average Response Time (ms)")
					&& arrived(store, "|node|shop", "Requests:Count") && !store.getTransactions(agentName(store, "|node|shop")).isEmpty()
					&& arrived(store, "|node|shop", "Frontends|Apps|shop|URLs|/cart:Average Response Time (ms)"));
			assertEquals(25, store.getMetric(agentName(store, "|node|shop"), request + "Average Response Time (ms)").getAverage(), 0);
			// the probe's metric is the last request's call number (1, then 4)
			assertEquals(4, store.getMetric(agentName(store, "|node|shop"), "Requests:Count").getMaximum(), 0);
		} finally {
			if (node != null) {
				node.destroyForcibly().waitFor();
			}
			if (agent != null) {
				agent.destroyForcibly().waitFor();
				System.out.println(new String(Files.readAllBytes(home.resolve("uma.log"))));
			}
			standIn.close();
		}
	}

	/**
	 * @return a new installation folder holding a copy of the install layout's core folder (configuration, extensions)
	 */
	static Path installation(String name) throws IOException {
		Path layout = new File(System.getProperty("standin.agentHome")).toPath();
		Path home = Files.createTempDirectory(name);
		AgentRun.copy(layout.resolve("core"), home.resolve("core"));
		return home;
	}

	private static String agentName(AgentDataStore store, String end) {
		return store.getAgentNames().stream().filter(name -> name.endsWith(end)).findFirst().orElse(null);
	}

	private static boolean arrived(AgentDataStore store, String agentEnd, String metric) {
		String agent = agentName(store, agentEnd);
		AgentDataStore.MetricTotals totals = agent == null ? null : store.getMetric(agent, metric);
		return totals != null && totals.getDataPointCount() > 0;
	}

	private static boolean listens(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
