/*
 * The dynamic directive store (055) run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.util.Properties;

/**
 * The example application (example.sql.SqlApp) runs with the agent, dynamic instrumentation on (the server's calls
 * allowed) and the directive store (DynamicDirectivesStore.jar, 055's DatabaseManager) in its ext folder. The stand-in
 * has the agent trace a method of the application for good (a permanent directive under a label): the agent
 * instruments it and keeps it in its Derby database, from which it writes the label's directives to
 * core/config/dynamic. Started again on the same install, the agent traces the method without the call.
 */
public class DynamicDirectivesStoreTest {

	@Test(timeout = 240000)
	public void aPermanentDirectiveIsTracedAfterARestart() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.autoprobe.dynamicinstrument.enabled", "true");
		profile.setProperty("introscope.agent.remoteagentdynamicinstrumentation.enabled", "true");
		String resource = "Orders|query";
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try {
			String installedProfile;
			double responses;
			try (AgentRun app = new AgentRun("DirectiveStore", standIn.getPort(), new String[0], profile, new String[0],
					"example.sql.SqlApp")) {
				installedProfile = app.home().resolve("core/config/IntroscopeAgent.profile").toString();
				String agent = AgentRun.awaitAgent(standIn.getStore(), "DirectiveStore");
				// the agent answers once its dynamic instrumentation and its directive store are up
				InstrumentationInfoResult[] result = new InstrumentationInfoResult[1];
				AgentRun.await("the agent's instrumentation", () -> {
					result[0] = add(standIn, agent, resource);
					System.out.println("The agent's answer: " + (result[0] == null ? null : result[0].getErrorStatus()));
					return result[0] != null && !result[0].isError();
				});
				assertTrue(result[0].getErrorStatus(), result[0].getInstrumentationInfoByResourceName(resource).size() == 1);
				responses = awaitResponses(app, standIn, agent, resource, 0);
			}
			// the restart: the same install (its profile named after the run folder's own)
			try (AgentRun app = new AgentRun("DirectiveStore", standIn.getPort(), new String[0], profile,
					new String[] { "-Dcom.dorratra.introscope.agentProfile=" + installedProfile }, "example.sql.SqlApp")) {
				awaitResponses(app, standIn, AgentRun.awaitAgent(standIn.getStore(), "DirectiveStore"), resource, responses);
			}
		} finally {
			standIn.close();
		}
	}

	private static InstrumentationInfoResult add(ServerStandIn standIn, String agent, String resource) {
		try {
			return standIn.getAgentInstrumentation().addPermanentInstrumentation(agent, "query(Ljava/lang/String;)Z", "example.sql.SqlApp",
					resource, "DynamicBlamePointTracer", "Orders", "Orders");
		} catch (Exception e) {
			System.out.println("Not yet: " + e);
			return null;
		}
	}

	/**
	 * @return the traced method's responses, once more than the given ones reached the stand-in
	 */
	private static double awaitResponses(AgentRun app, ServerStandIn standIn, String agent, String resource, double before)
			throws InterruptedException {
		AgentRun.await("the traced method's metric", () -> {
			try {
				app.send("statement SELECT 1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return AgentRun.responses(standIn.getStore(), agent, resource) > before;
		});
		return AgentRun.responses(standIn.getStore(), agent, resource);
	}
}
