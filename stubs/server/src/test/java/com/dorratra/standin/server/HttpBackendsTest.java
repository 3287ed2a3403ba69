/*
 * The HTTP backend extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example application (example.backends.HttpClientsApp) calls its loopback HTTP server through each client
 * library, with the agent and the extension's directives (httpbackends.pbd): each client's calls reach the stand-in
 * as the backend the name formatters name, "Backends|WebService at http_//127.0.0.1_<port>", and for
 * HttpURLConnection per path below it. The run carries what the extension needs from the JVM: the agent's access to
 * sun.net.www.protocol.http (introscope.agent.extraexports) and, for HttpClient 4 (a bootstrap class, as the agent
 * holds it), the bootstrap class instrumentation.
 */
public class HttpBackendsTest {

	private static ServerStandIn sStandIn;
	private static AgentRun sApp;
	private static String sAgent;
	private static String sBackend;

	@BeforeClass
	public static void startAppWithAgent() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sApp = new AgentRun("HttpAgent", sStandIn.getPort(), new String[] { "httpbackends.pbd" },
				new String[] { "-Dintroscope.agent.extraexports=java.base/sun.net.www.protocol.http",
						"-Dintroscope.bootstrapClassesManager.enabled=true" },
				"example.backends.HttpClientsApp");
		sAgent = AgentRun.awaitAgent(sStandIn.getStore(), "HttpAgent");
		AgentRun.await("the application's server", () -> sApp.find("server ") != null);
		sBackend = "Backends|WebService at " + sApp.find("server ").replace(":", "_");
	}

	@AfterClass
	public static void stop() {
		if (sApp != null) {
			sApp.close();
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
	}

	@Test(timeout = 120000)
	public void httpUrlConnectionCallsAreBackendsPerHostAndPath() throws Exception {
		double before = AgentRun.responses(sStandIn.getStore(), sAgent, sBackend);
		sApp.send("urlconnection /orders/7", "urlconnection /orders/7", "urlconnection /orders/7");
		AgentRun.await("the HttpURLConnection calls' metrics",
				() -> AgentRun.responses(sStandIn.getStore(), sAgent, sBackend + "|Paths|/orders/7") >= 3);
		assertEquals(3, sApp.count("urlconnection /orders/7: 200"));
		assertEquals(3, AgentRun.responses(sStandIn.getStore(), sAgent, sBackend + "|Paths|/orders/7"), 0);
		assertEquals(before + 3, AgentRun.responses(sStandIn.getStore(), sAgent, sBackend), 0);
	}

	@Test(timeout = 120000)
	public void httpClient4CallsAreBackendsPerHost() throws Exception {
		double before = AgentRun.responses(sStandIn.getStore(), sAgent, sBackend);
		sApp.send("httpclient4 /customers/1", "httpclient4 /customers/2");
		AgentRun.await("the HttpClient calls' metrics",
				() -> AgentRun.responses(sStandIn.getStore(), sAgent, sBackend) >= before + 2);
		assertEquals(2, sApp.count("httpclient4 /customers/"));
		assertEquals(before + 2, AgentRun.responses(sStandIn.getStore(), sAgent, sBackend), 0);
	}
}
