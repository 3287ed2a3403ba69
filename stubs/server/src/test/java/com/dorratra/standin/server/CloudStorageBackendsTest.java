/*
 * The AWS S3 and Azure storage backend extensions' run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example application (example.cloudstorage.CloudStorageApp) stores and reads objects in S3 buckets and
 * creates Azure blob containers, through the vendors' SDKs, at loopback endpoints this test serves (a bucket/container
 * store kept in memory that answers as much of each protocol as the SDKs' calls need); with the agent and the
 * extensions' directives (aws.pbd, azure.pbd) the calls reach the stand-in as backends named by bucket and by account.
 */
public class CloudStorageBackendsTest {

	private static final String kAccount = "exampleaccount";

	private static final Map<String, byte[]> sObjects = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer sStorage;
	private static ServerStandIn sStandIn;
	private static AgentRun sApp;
	private static String sAgent;

	@BeforeClass
	public static void startAppWithAgent() throws Exception {
		sStorage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		sStorage.createContext("/s3/", CloudStorageBackendsTest::s3);
		sStorage.createContext("/" + kAccount + "/", CloudStorageBackendsTest::azure);
		sStorage.start();
		String base = "http://127.0.0.1:" + sStorage.getAddress().getPort() + "/";
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sApp = new AgentRun("CloudStorageAgent", sStandIn.getPort(), new String[] { "aws.pbd", "azure.pbd" },
				new String[] { "-Daws.java.v1.disableDeprecationAnnouncement=true" }, "example.cloudstorage.CloudStorageApp", base + "s3", base + kAccount, kAccount);
		sAgent = AgentRun.awaitAgent(sStandIn.getStore(), "CloudStorageAgent");
		AgentRun.await("the application", () -> sApp.count("ready") > 0);
	}

	@AfterClass
	public static void stop() {
		if (sApp != null) {
			sApp.close();
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
		if (sStorage != null) {
			sStorage.stop(0);
		}
	}

	@Test(timeout = 120000)
	public void storageCallsAreBackendsPerBucketAndAccount() throws Exception {
		sApp.send("s3put orders 7 seven items", "s3get orders 7", "azcreate invoices", "azcreate invoices");
		AgentRun.await("the storage calls' metrics",
				() -> AgentRun.responses(sStandIn.getStore(), sAgent, "Backends|S3|orders|Get") >= 1
						&& AgentRun.responses(sStandIn.getStore(), sAgent, "Backends|Azure|blob|" + kAccount) >= 2
						&& sApp.count("azcreate invoices: false") > 0);
		assertEquals(1, sApp.count("s3put orders 7 seven items: " + md5("seven items")));
		assertEquals(1, sApp.count("s3get orders 7: seven items"));
		assertEquals(1, sApp.count("azcreate invoices: true"));
		assertEquals(1, sApp.count("azcreate invoices: false"));
		assertEquals(1, AgentRun.responses(sStandIn.getStore(), sAgent, "Backends|S3|orders|Put"), 0);
		assertEquals(1, AgentRun.responses(sStandIn.getStore(), sAgent, "Backends|S3|orders|Get"), 0);
		assertTrue(AgentRun.responses(sStandIn.getStore(), sAgent, "Backends|Azure|blob|" + kAccount) >= 2);
	}

	/** S3, path-style: PUT and GET of /s3/bucket/key; the ETag is the content's MD5, as the SDK checks it. */
	private static void s3(HttpExchange exchange) throws IOException {
		String object = exchange.getRequestURI().getPath().substring("/s3/".length());
		byte[] body;
		// Unlike S3, this handler checks no bucket: a PUT stores the object under any bucket name,
		// where S3 answers 404 NoSuchBucket for a bucket that was never created.
		if ("PUT".equals(exchange.getRequestMethod())) {
			body = exchange.getRequestBody().readAllBytes();
			sObjects.put(object, body);
			exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		body = sObjects.get(object);
		if (body == null) {
			reply(exchange, 404, ("<Error><Code>NoSuchKey</Code><Message>" + object + "</Message></Error>")
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		reply(exchange, 200, body);
	}

	/** Azure blob service, path-style: HEAD (exists) and PUT (create) of /account/container?restype=container. */
	private static void azure(HttpExchange exchange) throws IOException {
		String container = exchange.getRequestURI().getPath();
		boolean exists = sObjects.containsKey(container);
		exchange.getResponseHeaders().add("x-ms-request-id", String.valueOf(System.nanoTime()));
		exchange.getResponseHeaders().add("ETag", "\"" + md5(container) + "\"");
		// The query string, such as restype=container, is never read, and every method other than
		// PUT is answered like a HEAD existence check with no body; the Azure service answers GET
		// with the container's properties and DELETE by deleting it.
		if ("PUT".equals(exchange.getRequestMethod())) {
			sObjects.putIfAbsent(container, new byte[0]);
			// The 409 for an existing container has no body here, where Azure also sends an XML
			// error with the code ContainerAlreadyExists.
			exchange.sendResponseHeaders(exists ? 409 : 201, -1);
		} else {
			exchange.sendResponseHeaders(exists ? 200 : 404, -1);
		}
		exchange.close();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
