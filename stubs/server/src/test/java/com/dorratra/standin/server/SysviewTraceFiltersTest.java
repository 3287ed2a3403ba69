/*
 * The SYSVIEW transaction trace filters' run (issue 24, 110) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.Arrays;

import org.junit.Test;

/**
 * 129's gateway test program TestTransaction runs against the gateway's stand-in with the agent and ctg.pbd. The
 * SYSVIEW extension's service (core/ext/SYSVIEW.jar) registers the ten SYSVIEW filter types (180 to 189) with the
 * agent's transaction trace controller, and the agent names them to the stand-in when it registers: a server offers
 * trace sessions with these filters (the gateway tracer then decorates the requests it flows) to such agents only.
 */
public class SysviewTraceFiltersTest {

	@Test(timeout = 150000)
	public void theAgentNamesTheSysviewFilterTypes() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun test = new AgentRun("SysviewAgent", standIn.getPort(), new String[] { "ctg.pbd" },
				new String[] { "-Dcom.ibm.vm.bitmode=64" },
				"com.dorratra.powerpack.sysview.test.ctg.TestTransaction", "-server", "CICSA", "-program", "ORDERS")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "SysviewAgent");
			int[] types = store.getTransactionTraceFilterTypes(agent);
			Arrays.sort(types);
			for (int type = 180; type <= 189; type++) {
				assertTrue(Arrays.toString(types), Arrays.binarySearch(types, type) >= 0);
			}
		} finally {
			standIn.close();
		}
	}
}
