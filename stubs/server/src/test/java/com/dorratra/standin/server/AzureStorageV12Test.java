/*
 * The Azure storage backend extension's run with the Azure Storage SDK v12 (086) against the server's
 * stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * The example application (example.cloudstorage.BlobV12App, on the SDK's jars) builds a container client for each
 * container it works with and creates the container, at a loopback blob endpoint this test serves; the endpoint's
 * host name, the account's, is this machine's through the JVM's hosts file (jdk.net.hosts.file). With the agent and
 * azure.pbd, the v12 tracer reports the client builds as a backend named by the account.
 */
public class AzureStorageV12Test {

	private static final String kAccount = "exampleaccount";

	private final Set<String> fContainers = ConcurrentHashMap.newKeySet();

	@Test(timeout = 150000)
	public void clientsOfTheAccountAreABackendNamedByTheAccount() throws Exception {
		HttpServer storage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		storage.createContext("/", this::container);
		storage.start();
		File hosts = File.createTempFile("hosts", ".txt");
		Files.write(hosts.toPath(), ("127.0.0.1 " + kAccount + ".blob.localhost\n").getBytes(StandardCharsets.UTF_8));
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (ExampleHost app = new ExampleHost("AzureV12Agent", standIn.getPort(), "azure12", "example.cloudstorage.BlobV12App",
				new String[] { "azure.pbd" }, new HashMap<String, String>(), new String[] { "-Djdk.net.hosts.file=" + hosts.getPath(),
						"-Dexample.blob.endpoint=http://" + kAccount + ".blob.localhost:" + storage.getAddress().getPort(),
						"-Dexample.blob.account=" + kAccount, "-Dexample.blob.containers=invoices,orders" },
				Collections.<String, String>emptyMap())) {
			AgentDataStore store = standIn.getStore();
			String agent = app.awaitAgent(store);
			AgentRun.await("the client builds' metrics",
					() -> AgentRun.responses(store, agent, "Backends|Azure|blob|" + kAccount) >= 2);
			assertTrue(fContainers.toString(), fContainers.contains("/invoices") && fContainers.contains("/orders"));
		} finally {
			standIn.close();
			storage.stop(0);
			hosts.delete();
		}
	}

	/** The blob service's container creation (PUT /container?restype=container), path-style under the account's host. */
	private void container(HttpExchange exchange) throws java.io.IOException {
		String container = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().add("x-ms-request-id", String.valueOf(System.nanoTime()));
		if ("PUT".equals(exchange.getRequestMethod()) && !fContainers.add(container)) {
			exchange.getResponseHeaders().add("x-ms-error-code", "ContainerAlreadyExists");
			exchange.sendResponseHeaders(409, -1);
		} else {
			exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) ? 201 : 404, -1);
		}
		exchange.close();
	}
}
