/*
 * Intelligent instrumentation and automatic boundary detection against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The example application (example.warehouse.WarehouseApp) takes orders in a loop and asks its warehouse for each over
 * a socket (Link.call: send a line, receive a line), with the agent whose profile lists intelligent.pbd and the
 * hotdeploy folder and turns on dynamic instrumentation and backend detection (the IntelligentInstrumentation
 * extension's services start with them). Helper tracers on Link.send and Link.receive ask for the stack's recording:
 * the boundary detection picks Desk.order as an entry point, the intelligent instrumentation redefines Desk with its
 * tracer, counts order's transactions and persists it to hotdeploy/AutoPersist.pbd; the agent reloads that file and
 * traces order, within which the write and read of Link.call make it an exit point, persisted and traced the same
 * way. Both metrics reach the stand-in, and with sustainability metrics on, the runtime components per transaction of
 * order's deep traced transactions. A restarted agent, with the detection off, reads the persisted file back.
 */
public class IntelligentInstrumentationTest {

	private static final String kEntryPoint = "Automatic Entry Points|Desk|order";

	private static final String kExitPoint = "Backends|example.warehouse|Link|call";

	private static final String kRuntimeComponents = "Agent Stats|Sustainability|Runtime Visibility: Runtime Components Per Transaction";

	@Test(timeout = 300000)
	public void aDetectedEntryPointIsInstrumentedPersistedAndReadBackOnRestart() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Properties profile = new Properties();
		profile.setProperty("introscope.autoprobe.directivesFile", "tracers.pbd,intelligent.pbd,warehouse.pbd,hotdeploy");
		profile.setProperty("introscope.autoprobe.dynamicinstrument.enabled", "true");
		profile.setProperty("introscope.autoprobe.directives.checkperiod", "1000");
		profile.setProperty("introscope.agent.deep.entrypoint.candidate.finder.intervalSeconds", "2");
		profile.setProperty("introscope.agent.deep.entrypoint.initial.candidate.processor.intervalSeconds", "2");
		profile.setProperty("introscope.agent.deep.entrypoint.monitored.candidate.processor.intervalSeconds", "2");
		profile.setProperty("introscope.agent.deep.trace.entrypoint.candidate.transaction.count", "5");
		profile.setProperty("introscope.agent.autopersist.frequency.interval", "2");
		profile.setProperty("introscope.agent.automatic.backend.detection.enabled", "true");
		profile.setProperty("introscope.agent.automatic.backend.detection.candidate.finder.intervalSeconds", "2");
		profile.setProperty("com.dorratra.introscope.agent.sustainabilitymetrics.enabled", "true");
		String persisted;
		try {
			try (AgentRun app = new AgentRun("IntelligentWarehouse", standIn.getPort(),
					new String[] { "warehouse.pbd=TraceOneMethodOfClass: example.warehouse.Link send EntryPointDetectionHelper \"Warehouse\"\n"
							+ "TraceOneMethodOfClass: example.warehouse.Link send ExitPointDetectionHelper \"Warehouse\"\n"
							+ "TraceOneMethodOfClass: example.warehouse.Link receive ExitPointDetectionHelper \"Warehouse\"\n" },
					profile, new String[0], "example.warehouse.WarehouseApp")) {
				String agent = AgentRun.awaitAgent(standIn.getStore(), "IntelligentWarehouse");
				AgentRun.await("the detected entry and exit points' metrics", () -> AgentRun.responses(standIn.getStore(), agent, kEntryPoint) > 0
						&& AgentRun.responses(standIn.getStore(), agent, kExitPoint) > 0);
				AgentRun.await("the runtime components metric", () -> standIn.getStore().getMetric(agent, kRuntimeComponents) != null);
				Path autoPersist = app.home().resolve("core/config/hotdeploy/AutoPersist.pbd");
				persisted = new String(Files.readAllBytes(autoPersist), StandardCharsets.UTF_8);
				assertTrue(persisted, persisted.contains("example.warehouse.Desk order(I)Ljava/lang/String; EntryPointTracer"));
				assertTrue(persisted, persisted.contains("example.warehouse.Link call(Ljava/lang/String;)Ljava/lang/String; ExitPointTracer"));
			}
			profile.setProperty("introscope.autoprobe.directivesFile", "tracers.pbd,intelligent.pbd,hotdeploy");
			profile.setProperty("introscope.agent.deep.entrypoint.enabled", "false");
			profile.setProperty("introscope.agent.automatic.backend.detection.enabled", "false");
			try (AgentRun app = new AgentRun("IntelligentWarehouseRestarted", standIn.getPort(),
					new String[] { "hotdeploy/AutoPersist.pbd=" + persisted }, profile, new String[0], "example.warehouse.WarehouseApp")) {
				String agent = AgentRun.awaitAgent(standIn.getStore(), "IntelligentWarehouseRestarted");
				AgentRun.await("the persisted entry and exit points' metrics", () -> AgentRun.responses(standIn.getStore(), agent, kEntryPoint) > 0
						&& AgentRun.responses(standIn.getStore(), agent, kExitPoint) > 0);
			}
		} finally {
			standIn.close();
		}
	}
}
