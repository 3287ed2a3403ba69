/*
 * The web services extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example application (example.webservices.Axis1ClientApp) calls its loopback SOAP service through Axis 1 with the
 * agent and webservices.pbd, SOAP header insertion on: the extension's client correlation tracer puts the correlation id into each request, as
 * the HTTP header CorID and as the SOAP header WSCorIDSOAPHeader, which the service receives; the call's answer is
 * unchanged.
 */
public class WebServicesCorrelationTest {

	@Test(timeout = 150000)
	public void axis1CallsCarryTheCorrelationId() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("WSAgent", standIn.getPort(), new String[] { "webservices.pbd" },
				new String[] { "-Dcom.dorratra.introscope.agent.soapheaderinsertion.enabled=true" },
				"example.webservices.Axis1ClientApp")) {
			AgentRun.awaitAgent(standIn.getStore(), "WSAgent");
			app.send("order 7");
			AgentRun.await("the call's answer", () -> app.find("getOrder 7: ") != null);
			assertEquals("order 7", app.find("getOrder 7: "));
			String received = app.find("service received CorID header=");
			assertNotEquals("null", received.substring(0, received.indexOf(' ')));
			assertNotEquals("null", received.substring(received.indexOf(" soap=") + 6));
		} finally {
			standIn.close();
		}
	}
}
