/*
 * The data collector's web server (WebServerMain) end to end against the server's stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.AgentReportsToStandInTest.await;
import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.grizzly.WebServerMain;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs WebServerMain with a keystore made by keytool, the data collector's port and the agent profile (the install
 * layout's, pointed at the stand-in) as settings, then posts a Node.js probe's connection messages and a metric event
 * to the data collector over HTTPS once its agent is connected: the collector hands the metric to the probe's collector
 * and the agent reports it.
 */
public class WebServerMainTest {

	@Test(timeout = 150000)
	public void aMetricPostedToTheDataCollectorReachesTheStandIn() throws Exception {
		Path home = UnifiedMonitoringAgentTest.installation("datacollector");
		File keyStore = home.resolve("collector.p12").toFile();
		String java = System.getProperty("java.home");
		assertEquals(0, new ProcessBuilder(new File(java, "bin/keytool").getPath(), "-genkeypair", "-alias", "collector", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Process server = null;
		try {
			File profileFile = home.resolve("core/config/IntroscopeAgent.profile").toFile();
			Properties profile = new Properties();
			try (InputStream in = new FileInputStream(profileFile)) {
				profile.load(in);
			}
			profile.setProperty("introscope.agent.agentName", "DataCollector");
			profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT", "127.0.0.1");
			profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT", String.valueOf(standIn.getPort()));
			try (OutputStream out = new FileOutputStream(profileFile)) {
				profile.store(out, null);
			}
			int port = UnifiedMonitoringAgentTest.freePort();
			server = new ProcessBuilder(new File(java, "bin/java").getPath(), "-Dcom.dorratra.introscope.agentProfile=" + profileFile,
					"-Dhttp.collector.port=" + port, "-Dhttp.collector.keyStorePath=" + keyStore,
					"-Dhttp.collector.trustStorePath=" + keyStore, "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), WebServerMain.class.getName())
					.redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
			SSLContext tls = SSLContext.getInstance("TLS");
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				trusted.load(in, "changeit".toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			tls.init(null, trust.getTrustManagers(), null);
			String base = "https://localhost:" + port + "/apmia/datacollector/";
			await("the data collector", () -> "{\"status\":\"healthy\"}".equals(call(tls, base + "healthz", null, null)));
			AgentDataStore store = standIn.getStore();
			await("its agent", () -> !store.getAgentNames().isEmpty());
			assertEquals("version", call(tls, base + "dataConn", "command",
					"{\"op\":\"commandConn\",\"instid\":\"i1\",\"pgm\":\"shop\",\"probe\":\"node\",\"pid\":\"7\",\"prms\":{\"hostName\":\"localhost\"}}")
					.replaceAll(".*\"cmd\":\"([a-z]+)\".*", "$1"));
			call(tls, base + "dataConn", "data", "{\"op\":\"dataConn\",\"instid\":\"i1\",\"pgm\":\"shop\",\"probe\":\"node\",\"pid\":\"7\"}");
			call(tls, base + "dataConn", "data", "{\"op\":\"m\",\"tid\":\"1\",\"seq\":1,\"mid\":\"Requests:Count\",\"mtype\":258,\"val\":\"5\"}");
			await("the posted metric", () -> store.getAgentNames().stream().anyMatch(agent -> agent.endsWith("|node|shop")
					&& store.getMetric(agent, "Requests:Count") != null));
			String agent = store.getAgentNames().stream().filter(name -> name.endsWith("|node|shop")).findFirst().get();
			assertEquals(5, store.getMetric(agent, "Requests:Count").getMaximum(), 0);
		} finally {
			if (server != null) {
				server.destroyForcibly().waitFor();
				System.out.println(new String(Files.readAllBytes(home.resolve("server.log")), StandardCharsets.UTF_8));
			}
			standIn.close();
		}
	}

	/**
	 * A GET when there is no body, else a POST of the probe's message with its headers; the answer, or null when the
	 * server does not answer yet.
	 */
	private static String call(SSLContext tls, String url, String connectionType, String body) {
		try {
			HttpsURLConnection call = (HttpsURLConnection) new URL(url).openConnection();
			call.setSSLSocketFactory(tls.getSocketFactory());
			call.setRequestProperty("Content-Type", "application/json");
			if (body != null) {
				call.setRequestMethod("POST");
				call.setDoOutput(true);
				call.setRequestProperty("instid", "i1");
				call.setRequestProperty("probe", "node");
				call.setRequestProperty("pid", "7");
				call.setRequestProperty("version", "1.0");
				call.setRequestProperty("connectionType", connectionType);
				try (OutputStream out = call.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = call.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}
}
