/*
 * The trace attribute decorators' run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Collections;
import java.util.stream.Collectors;

import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The example web application (example.undertow.UndertowApp on Undertow) runs with the agent, the Undertow directives
 * and the decorators; its JVM names a WebLogic server (weblogic.Name), its environment an App Service site
 * (WEBSITE_SITE_NAME), and it reaches the EC2 instance metadata through an HTTP proxy on the loopback interface that
 * answers as the metadata service does. The trace of a request, once the stand-in has asked for traces, carries the
 * instance id, the server name and the site name as global attributes.
 */
public class AttributeDecoratorsTest {

	private static final String kAttribute = "TTPlugin.globalAttribute.";

	@Test(timeout = 180000)
	public void tracesCarryTheCloudAndServerAttributes() throws Exception {
		HttpServer metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		metadata.createContext("/latest/meta-data/instance-id", exchange -> {
			byte[] id = "i-0a1b2c3d4e5f67890".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, id.length);
			exchange.getResponseBody().write(id);
			exchange.close();
		});
		metadata.start();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ExampleHost undertow = new ExampleHost("DecoratedAgent", standIn.getPort(), "undertow", "example.undertow.UndertowApp",
				new String[] { "undertow.pbd" }, Collections.singletonMap("introscope.agent.deep.trace.enabled", "false"),
				new String[] { "-Dweblogic.Name=shop-server-1", "-Dhttp.proxyHost=127.0.0.1",
						"-Dhttp.proxyPort=" + metadata.getAddress().getPort() },
				Collections.singletonMap("WEBSITE_SITE_NAME", "shop-site"))) {
			String shop = "http://127.0.0.1:" + undertow.awaitPort() + "/shop/";
			AgentDataStore store = standIn.getStore();
			String agent = undertow.awaitAgent(store);
			store.updateTransactionTraceFilter(agent, new ThresholdTransactionTraceFilter(0), true);
			ExampleHost.await("the page's trace", () -> {
				try {
					ExampleHost.get(shop + "page");
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
				return !traces(store, agent).isEmpty();
			});
			TransactionComponentData trace = traces(store, agent).get(0);
			assertEquals("i-0a1b2c3d4e5f67890", trace.getParameterValue(kAttribute + "aws_ec2_instanceid"));
			assertEquals("shop-server-1", trace.getParameterValue(kAttribute + "weblogicServerName"));
			assertEquals("shop-site", trace.getParameterValue(kAttribute + "azure_websitename"));
		} finally {
			standIn.close();
			metadata.stop(0);
		}
	}

	private static List<TransactionComponentData> traces(AgentDataStore store, String agent) {
		return store.getTransactions(agent).stream().filter(trace -> trace.getResource().startsWith("Frontends|"))
				.collect(Collectors.toList());
	}
}
