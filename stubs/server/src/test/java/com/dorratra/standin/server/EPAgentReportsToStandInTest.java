/*
 * The EPAgent's end-to-end run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.AgentReportsToStandInTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the server's stand-in and the EPAgent of the built install layout (standin.agentHome's epagent/EPAgent.jar)
 * in an installation folder of its own. Its config/IntroscopeEPAgent.properties is the shipped one pointed at the
 * stand-in, with free network and HTTP ports and a stateless plugin (a shell command that prints a metric line) run
 * every second. Once the EPAgent's agent is connected, what each test feeds the EPAgent arrives at the stand-in.
 */
public class EPAgentReportsToStandInTest {

	private static final String kPrefix = "EPA Test|";

	private static ServerStandIn sStandIn;
	private static Process sEPAgent;
	private static File sLog;
	private static String sAgent;
	private static int sNetworkPort;
	private static int sHttpPort;

	@BeforeClass
	public static void startTheStandInAndTheEPAgent() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sNetworkPort = freePort();
		sHttpPort = freePort();
		File home = Files.createTempDirectory("epagent").toFile();
		new File(home, "config").mkdirs();
		new File(home, "ext").mkdirs();
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT", "127.0.0.1");
		settings.put("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT", String.valueOf(sStandIn.getPort()));
		settings.put("introscope.epagent.config.networkDataPort", String.valueOf(sNetworkPort));
		settings.put("introscope.epagent.config.httpServerPort", String.valueOf(sHttpPort));
		settings.put("introscope.epagent.plugins.stateless.names", "Answer");
		settings.put("introscope.epagent.stateless.Answer.command", "sh -c \"echo '" + kPrefix + "Plugin:Answer='$((6*7))\"");
		settings.put("introscope.epagent.stateless.Answer.delayInSeconds", "1");
		List<String> properties = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(agentHome, "epagent/config/IntroscopeEPAgent.properties").toPath())) {
			if (line.startsWith("#") || !settings.containsKey(line.split("=")[0].trim())) {
				properties.add(line);
			}
		}
		settings.forEach((key, value) -> properties.add(key + "=" + value));
		Files.write(new File(home, "config/IntroscopeEPAgent.properties").toPath(), properties);
		sLog = new File(home, "EPAgent.log");
		sEPAgent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				new File(agentHome, "epagent/EPAgent.jar").getPath(), "-installbase", home.getPath())
				.directory(home).redirectErrorStream(true).redirectOutput(sLog).start();
		AgentDataStore store = sStandIn.getStore();
		await("the EPAgent's agent", () -> !store.getAgentNames().isEmpty());
		sAgent = store.getAgentNames().get(0);
		// the agent connects on its own thread; the EPAgent starts its HTTP server after its network server
		await("the EPAgent's HTTP server", () -> {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), sHttpPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sEPAgent != null) {
			sEPAgent.destroyForcibly().waitFor();
			System.out.println(log());
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
	}

	@Test(timeout = 120000)
	public void linesOnTheNetworkPortBecomeMetricsAndABadLineIsReportedAndSkipped() throws Exception {
		send(kPrefix + "Network:Orders=17", "no value on this line",
				"<metric type=\"IntAverage\" name=\"" + kPrefix + "Network:Latency\" value=\"250\"/>");
		await("the metrics sent", () -> arrived("Network:Orders") && arrived("Network:Latency"));
		assertEquals(17, metric("Network:Orders").getMaximum(), 0);
		assertEquals(250, metric("Network:Latency").getAverage(), 0);
		assertTrue(log(), log().contains("Invalid data from Client at") && log().contains("skipped: no value on this line"));
	}

	@Test(timeout = 120000)
	public void eventsOnTheNetworkPortBecomeTransactionTraces() throws Exception {
		send("event: type=EPA Login&user=bob",
				"<event resource=\"EPA Checkout\" duration=\"120\"><param name=\"cart\" value=\"3\"/></event>");
		await("the events sent", () -> event("EPA Login") != null && event("EPA Checkout") != null);
		assertEquals("bob", event("EPA Login").getParameterValue("user"));
		assertEquals("3", event("EPA Checkout").getParameterValue("cart"));
	}

	@Test(timeout = 120000)
	public void anEventWithoutResourceIsReportedAndTheNextLineStillArrives() throws Exception {
		send("<event duration=\"5\"/>", "event: type=EPA After&user=amy");
		await("the event after the bad one", () -> event("EPA After") != null);
		assertTrue(log(), log().contains("skipped: No resource element in stream"));
	}

	@Test(timeout = 120000)
	public void httpGetWithMetricParametersRecordsTheMetric() throws Exception {
		HttpURLConnection get = open("/?metricType=IntCounter&metricName="
				+ URLEncoder.encode(kPrefix + "Http:Visits", "UTF-8") + "&metricValue=7");
		assertEquals(200, get.getResponseCode());
		assertEquals("metric sent successfully", read(get.getInputStream()));
		await("the metric sent", () -> arrived("Http:Visits"));
		assertEquals(7, metric("Http:Visits").getMaximum(), 0);
	}

	@Test(timeout = 120000)
	public void theHealthCheckAnswers() throws Exception {
		assertEquals(200, open("/apm/healthz").getResponseCode());
	}

	@Test(timeout = 120000)
	public void jsonPostToTheMetricFeedRecordsEachGoodMetricAndReportsTheBadOne() throws Exception {
		HttpURLConnection post = open("/apm/metricFeed");
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = post.getOutputStream()) {
			out.write(("{\"metrics\":[{\"type\":\"LongCounter\",\"name\":\"" + kPrefix + "Feed:Bytes\",\"value\":\"123456\"},"
					+ "{\"type\":\"StringEvent\",\"name\":\"" + kPrefix + "Feed:Status\",\"value\":\"green\"},"
					+ "{\"type\":\"NoSuchType\",\"name\":\"" + kPrefix + "Feed:Bad\",\"value\":\"1\"}]}")
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(409, post.getResponseCode());
		String answer = read(post.getErrorStream());
		assertTrue(answer, answer.contains("\"validCount\":2") && answer.contains("\"invalidCount\":1"));
		await("the metrics sent", () -> arrived("Feed:Bytes") && arrived("Feed:Status"));
		assertEquals(123456, metric("Feed:Bytes").getMaximum(), 0);
		assertEquals("green", metric("Feed:Status").getLastValue());
		assertNull(metric("Feed:Bad"));
	}

	@Test(timeout = 120000)
	public void theOutputOfAStatelessPluginBecomesAMetric() throws Exception {
		await("the plugin's metric", () -> arrived("Plugin:Answer"));
		assertEquals(42, metric("Plugin:Answer").getMaximum(), 0);
	}

	private static void send(String... lines) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), sNetworkPort);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
	}

	private static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + sHttpPort + path).openConnection();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static AgentDataStore.MetricTotals metric(String name) {
		return sStandIn.getStore().getMetric(sAgent, kPrefix + name);
	}

	private static boolean arrived(String name) {
		AgentDataStore.MetricTotals totals = metric(name);
		return totals != null && totals.getDataPointCount() > 0;
	}

	private static TransactionComponentData event(String type) {
		for (TransactionComponentData event : sStandIn.getStore().getTransactions(sAgent)) {
			if (type.equals(event.getResource())) {
				return event;
			}
		}
		return null;
	}

	private static String log() {
		try {
			return new String(Files.readAllBytes(sLog.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}
}
