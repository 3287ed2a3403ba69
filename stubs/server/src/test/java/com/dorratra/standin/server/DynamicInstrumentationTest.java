/*
 * The agent's dynamic instrumentation, inheritance and directive loader extensions, run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.AgentReportsToStandInTest.await;
import static com.dorratra.standin.server.ProbeBuilderReportsThroughTheAgentTest.append;
import static com.dorratra.standin.server.ProbeBuilderReportsThroughTheAgentTest.copy;
import static com.dorratra.standin.server.ProbeBuilderReportsThroughTheAgentTest.startWithAgent;
import static com.dorratra.standin.server.ProbeBuilderReportsThroughTheAgentTest.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import example.payments.PaymentsApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The example application example.payments runs with the agent of the built install layout, whose profile (a copy,
 * written by the test) loads the directives through the BasicDirectiveLoader extension (102) and turns on the
 * redefinition of loaded classes (100, DynamicInstrumentation.jar) and the inheritance support (101, Inheritance.jar),
 * with deep inheritance off. Its directive file traces pay() of Payment's subclasses: CardPayment, a direct subclass,
 * is traced as it loads, GiftCardPayment (through CardPayment) is not. Once the application runs, the test adds a
 * directive for the loaded Ledger class: the agent reloads the file and redefines Ledger, whose new metric reaches the
 * stand-in; a minute after the start the inheritance support finds GiftCardPayment, and it is redefined and traced too.
 */
public class DynamicInstrumentationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 300000)
	public void aChangedDirectiveFileAndAnInheritedTypeRedefineLoadedClasses() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		File config = copy(new File(agentHome, "core/config"), tmp.newFolder("config"));
		File directives = write(new File(config, "payments.pbd"),
				"TraceOneMethodIfInherits: example.payments.Payment pay BlamePointTracer \"Payments|{classname}|pay\"\n");
		File profile = new File(config, "IntroscopeAgent.profile");
		append(profile, "introscope.autoprobe.directivesFile=tracers.pbd,payments.pbd\n"
				+ "introscope.agent.extensions.directory=" + new File(agentHome, "core/ext") + "\n"
				+ "introscope.autoprobe.logfile=" + new File(tmp.getRoot(), "AutoProbe.log") + "\n"
				+ "introscope.autoprobe.directives.checkperiod=1000\n"
				+ "introscope.autoprobe.dynamicinstrument.enabled=true\n"
				+ "introscope.autoprobe.dynamicinstrument.pollIntervalMinutes=1\n"
				+ "introscope.autoprobe.deepinheritance.enable=false\n"
				+ "introscope.autoprobe.hierarchysupport.enabled=true\n"
				+ "introscope.autoprobe.hierarchysupport.pollIntervalMinutes=1\n");
		File appOut = tmp.newFile("app.out");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		Process app = startWithAgent(agentHome, profile, standIn, appOut,
				new File(PaymentsApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				PaymentsApp.class.getName());
		try {
			await("the application and the agent", () -> read(appOut).contains("round 0:")
					&& read(appOut).contains("Agent startup complete"));
			String output = read(appOut);
			assertTrue(output, output.contains("Loaded extension BasicDirectiveLoader"));
			assertFalse(output, output.contains("No directive loader extensions found"));

			AgentDataStore store = standIn.getStore();
			await("the agent", () -> store.getAgentNames().size() == 1);
			String agent = store.getAgentNames().get(0);
			// before the directive is added: by Ledger's metric the inheritance support (a minute after the start) may trace it
			await("CardPayment's metric", () -> has(store, agent, "Payments|CardPayment|pay:Responses Per Interval"));
			assertFalse(has(store, agent, "Payments|GiftCardPayment|pay:Responses Per Interval"));

			append(directives, "TraceOneMethodOfClass: example.payments.Ledger record BlamePointTracer \"Ledger|record\"\n");
			await("the redefined Ledger's metric", () -> has(store, agent, "Ledger|record:Responses Per Interval"));
			assertTrue(read(appOut), read(appOut).contains("Redefined class: example.payments.Ledger"));

			await("the inherited GiftCardPayment's metric",
					() -> has(store, agent, "Payments|GiftCardPayment|pay:Responses Per Interval"));
			assertTrue(read(appOut), read(appOut).contains("Redefined class: example.payments.GiftCardPayment"));
		} finally {
			app.destroyForcibly();
			standIn.close();
		}
	}

	private static boolean has(AgentDataStore store, String agent, String metric) {
		AgentDataStore.MetricTotals totals = store.getMetric(agent, metric);
		return totals != null && totals.getValueSum() > 0;
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
