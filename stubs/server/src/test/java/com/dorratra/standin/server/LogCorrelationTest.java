/*
 * The log correlation extension's run (054) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.Properties;

import org.junit.Test;

/**
 * The example application (example.logs.LogCorrelationApp) logs through slf4j and logback with its own pattern. With
 * the agent, logcorrelation.pbd and LogCorrelationTracer on the order desk's method, the agent inserts the MDC key of
 * the correlation id into the pattern as logback reads it, and each traced call puts its own id into the
 * application's MDC: the lines it logs carry the id; a line logged outside a traced call carries none.
 */
public class LogCorrelationTest {

	@Test(timeout = 150000)
	public void theApplicationsLogLinesCarryTheCorrelationId() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("com.ca.apm.log.correlation.enable", "true");
		profile.setProperty("com.ca.apm.log.correlation.mdc.enable", "true");
		profile.setProperty("com.ca.apm.log.correlation.mdc.autoinsert", "true");
		profile.setProperty("com.ca.apm.log.correlation.mdc.insert.prefix", " corid=");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("LogCorrelationAgent", standIn.getPort(), new String[] { "logcorrelation.pbd",
				"orderdesk.pbd=TraceOneMethodOfClass: example.logs.OrderDesk place LogCorrelationTracer \"Orders\"" }, profile,
				new String[] { "-Dlogback.configurationFile=example/logs/logback.xml" }, "example.logs.LogCorrelationApp")) {
			AgentRun.await("the application", () -> app.count("ready") > 0);
			app.send("order 7", "order 8");
			AgentRun.await("the orders' log lines", () -> app.count("log INFO OrderDesk - order 8 placed") > 0);
			assertEquals("", app.find("log INFO LogCorrelationApp - order desk open corid="));
			String first = app.find("log INFO OrderDesk - order 7 placed (1 so far) corid=");
			String second = app.find("log INFO OrderDesk - order 8 placed (2 so far) corid=");
			assertTrue(first, first != null && first.matches("[0-9A-F]{32}"));
			assertTrue(second, second != null && second.matches("[0-9A-F]{32}"));
		} finally {
			standIn.close();
		}
	}
}
