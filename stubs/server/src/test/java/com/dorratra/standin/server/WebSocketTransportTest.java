/*
 * The agent's WebSocket transport to the server (127_websocket) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * The example application's agent, its server URL a "wss" one (agentManager.url.1), its trust store the stand-in's
 * certificate (a key store made by keytool for the test) and the host name checked against it, reports over the WebSocket extension's connection: its
 * default TCP address is a port where nothing listens, so its orders' metrics reach the stand-in over the WebSocket
 * only.
 */
public class WebSocketTransportTest {

	private static final String kPassword = "standin";

	@Test(timeout = 180000)
	public void theAgentReportsItsMetricsOverTheWebSocket() throws Exception {
		File folder = Files.createTempDirectory("websocket").toFile();
		File keyStore = new File(folder, "standin.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", kPassword, "-keypass", kPassword).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, kPassword.toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
		File trustStore = new File(folder, "trust.p12");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trusted.store(out, kPassword.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, kPassword.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		int nothingListens;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			nothingListens = probe.getLocalPort();
		}
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		int webSocketPort = standIn.listenOnWebSocket(0, tls);
		Properties profile = new Properties();
		profile.setProperty("agentManager.url.1", "wss://127.0.0.1:" + webSocketPort);
		profile.setProperty("agentManager.trustStore.1", trustStore.getAbsolutePath());
		profile.setProperty("agentManager.trustStorePassword.1", kPassword);
		profile.setProperty("agentManager.tls.validateHostname", "true");
		try (AgentRun app = new AgentRun("WebSocketAgent", nothingListens, new String[0], profile,
				new String[] { "-Dintroscope.agent.extraexports=java.base/sun.security.util" }, "example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "WebSocketAgent");
			app.send("1", "2", "3");
			AgentRun.await("the orders' metrics", () -> AgentRun.responses(standIn.getStore(), agent, "Shop|checkout") >= 3);
			assertEquals(3, AgentRun.responses(standIn.getStore(), agent, "Shop|checkout"), 0);
			assertEquals(1 + 2 + 3, AgentRun.responses(standIn.getStore(), agent, "Shop|price"), 0);
		} finally {
			standIn.close();
		}
	}
}
