/*
 * The SYSVIEW transaction trace filters' run (110) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * 129's gateway test program TestTransaction runs against the gateway's stand-in with the agent and ctg.pbd. The
 * SYSVIEW extension's service (core/ext/SYSVIEW.jar) registers the ten SYSVIEW filter types (180 to 189) with the
 * agent's transaction trace controller, and the agent names them to the stand-in when it registers: a server offers
 * trace sessions with these filters (the gateway tracer then decorates the requests it flows) to such agents only. A
 * session filtered on the program name (ProgramNameTracerFilter) brings the flows of that program only (not the
 * program-less commits of the units of work), with the request's attributes the gateway tracer adds and, as the
 * tracer put the GUID into the request (introscope.ctg.tracer.inject.guid), its correlation parameter.
 */
public class SysviewTraceFiltersTest {

	@Test(timeout = 150000)
	public void theAgentNamesTheSysviewFilterTypesAndAProgramSessionKeepsItsFlows() throws Exception {
		Properties injection = new Properties();
		injection.setProperty("introscope.ctg.tracer.inject.guid", "true");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("SysviewAgent", standIn.getPort(), new String[] { "ctg.pbd" }, injection,
				new String[] { "-Dcom.ibm.vm.bitmode=64" },
				"com.dorratra.powerpack.sysview.test.ctg.TestTransaction", "-server", "CICSA", "-program", "ORDERS")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "SysviewAgent");
			int[] types = store.getTransactionTraceFilterTypes(agent);
			Arrays.sort(types);
			for (int type = 180; type <= 189; type++) {
				assertTrue(Arrays.toString(types), Arrays.binarySearch(types, type) >= 0);
			}

			ProgramNameTracerFilter session = new ProgramNameTracerFilter("ORDERS");
			assertTrue(store.updateTransactionTraceFilter(agent, session, true));
			AgentRun.await("the ORDERS flows' traces", () -> !sessionTraces(store, agent, session).isEmpty());
			for (TransactionComponentData trace : sessionTraces(store, agent, session)) {
				assertEquals("CTG|CICSA|ORDERS", trace.getResource());
				assertEquals("ORDERS", trace.getParameterValue("Program Name"));
				assertTrue(trace.getParameters().toString(), trace.getParameters().containsValue("IScopeCTGID"));
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * @return the traces the agent sent for the session
	 */
	private static List<TransactionComponentData> sessionTraces(AgentDataStore store, String agent,
			ProgramNameTracerFilter session) {
		return store.getTransactions(agent).stream()
				.filter(trace -> session.toString().equals(trace.getParameterValue("Trace Reason")))
				.collect(Collectors.toList());
	}
}
