/*
 * The mains of the GC monitor and of the cloud attribute decorator's EC2 lookup, run with the agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GCMonitorAgentService's main prints this JVM's GC collectors and memory pools; EC2IDFetcher's main asks the
 * instance metadata address for the instance id, here through an HTTP proxy on the loopback interface (the JVM's proxy
 * settings) that answers as the metadata service does (the main then logs the id through the agent's log, which the
 * JVM's exit at the main's end cuts short).
 */
public class JvmAndCloudMainsTest {

	private static ServerStandIn sStandIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
	}

	@AfterClass
	public static void stop() {
		sStandIn.close();
	}

	@Test(timeout = 120000)
	public void theGcMonitorsMainPrintsTheCollectorsAndMemoryPools() throws Exception {
		// the agent's extensions off (an extensions folder that does not exist; an empty setting means core/ext): its GC
		// monitor service would switch the main's publisher to the agent's
		Properties noExtensions = new Properties();
		noExtensions.setProperty("introscope.agent.extensions.directory", "none");
		try (AgentRun main = new AgentRun("GCMonitorMain", sStandIn.getPort(), new String[0], noExtensions,
				new String[0], "com.dorratra.introscope.gcmonitor.agent.GCMonitorAgentService")) {
			AgentRun.await("the GC monitor's metrics", () -> main.count("It took ") == 1);
			assertTrue(main.count("GC Monitor|GC Collectors|") > 0);
			assertTrue(main.count("GC Monitor|Memory Pools|") > 0);
		}
	}

	@Test(timeout = 120000)
	public void theEc2LookupsMainFetchesTheInstanceIdThroughTheProxy() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			byte[] id = "i-0a1b2c3d4e5f67890".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/latest/meta-data/instance-id") ? 200 : 404, id.length);
			exchange.getResponseBody().write(id);
			exchange.close();
		});
		proxy.start();
		try (AgentRun main = new AgentRun("EC2Main", sStandIn.getPort(), new String[0],
				new String[] { "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.getAddress().getPort() },
				"com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher")) {
			AgentRun.await("the instance id request", () -> {
				synchronized (requests) {
					return requests.contains("http://instance-data/latest/meta-data/instance-id");
				}
			});
		} finally {
			proxy.stop(0);
		}
	}

	@Test(timeout = 120000)
	public void theEc2LookupsMainGivesUpOnAMetadataServiceThatDoesNotAnswer() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
				AgentRun main = new AgentRun("EC2SilentMain", sStandIn.getPort(), new String[0],
						new String[] { "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.getLocalPort() },
						"com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher")) {
			proxy.setSoTimeout((int) AgentRun.kTimeoutMillis);
			try (Socket request = proxy.accept()) {
				// the request is read and never answered: the lookup gives up and closes the connection
				request.setSoTimeout((int) AgentRun.kTimeoutMillis);
				InputStream in = request.getInputStream();
				while (in.read() != -1) {
				}
			}
		}
	}
}
