/*
 * The CICS Transaction Gateway flow tracer's and the z/OS system overview's runs against the server's
 * stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * 129's gateway test program TestTransaction (ECI requests through the CICS resource adapter, in local transactions)
 * runs against the gateway's stand-in with the agent and ctg.pbd, in a JVM that says it is IBM's (com.ibm.vm.bitmode):
 * each flow is a blame point named after the request's CICS server and program, whose responses reach the stand-in;
 * the z/OS extension's system overview (core/ext-optional's ZOS.jar and native library, copied into the run's
 * extensions), read through its native library's stand-in, reports the host's CPUs and the process' job name.
 */
public class CicsGatewayTest {

	@Test(timeout = 150000)
	public void gatewayFlowsAreBlamePointsAndTheSystemOverviewIsReported() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("CTGAgent", standIn.getPort(), new String[] { "ctg.pbd", "ZOS.jar", "libsysinfo64.so" },
				new String[] { "-Dcom.ibm.vm.bitmode=64" },
				"com.dorratra.powerpack.sysview.test.ctg.TestTransaction", "-server", "CICSA", "-program", "ORDERS")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "CTGAgent");
			AgentRun.await("the gateway flows' metrics", () -> AgentRun.responses(store, agent, "CTG|CICSA|ORDERS") > 0);
			assertEquals(1, app.count("Begin com.dorratra.powerpack.sysview.test.ctg.TestTransaction"));

			AgentRun.await("the system overview", () -> store.getMetric(agent, "Process Overview:Process Job Name") != null
					&& store.getMetric(agent, "System Overview:System Number of Active CPUs") != null);
			assertEquals("JAVA", store.getMetric(agent, "Process Overview:Process Job Name").getLastValue());
			long cpus = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(line -> line.startsWith("processor")).count();
			assertEquals(String.valueOf(cpus),
					store.getMetric(agent, "System Overview:System Number of Active CPUs").getLastValue());
		} finally {
			standIn.close();
		}
	}
}
