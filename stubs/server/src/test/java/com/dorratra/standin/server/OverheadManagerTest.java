/*
 * The overhead manager's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example shop (example.shop.ShopApp) runs with the agent, the overhead manager's features.json in core/config
 * and introscope.agent.overhead.level=50 in the profile: of the two features, costing 40 and 60 of 100, the one of
 * higher priority fits the level and stays on, the other is switched off; the manager reports each feature's applied
 * state to the stand-in.
 */
public class OverheadManagerTest {

	private static final String kFeatures = "Agent Stats|Sustainability|Overhead Manager|Features|";

	@Test(timeout = 180000)
	public void theProfilesOverheadLevelSwitchesOffTheFeaturesBeyondIt() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.overhead.level", "50");
		String features = "features.json=[{\"name\": \"Shop tracing\", \"priority\": 10, \"cost\": 40,"
				+ " \"actions\": [{\"type\": \"property\", \"name\": \"example.shop.tracing\", \"onValue\": \"on\", \"offValue\": \"off\"}]},"
				+ " {\"name\": \"Deep diagnostics\", \"priority\": 1, \"cost\": 60,"
				+ " \"actions\": [{\"type\": \"property\", \"name\": \"example.deep.diagnostics\", \"onValue\": \"on\", \"offValue\": \"off\"}]}]";
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("OverheadAgent", standIn.getPort(), new String[] { features }, profile,
				new String[0], "example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "OverheadAgent");
			AgentRun.await("the features' states", () -> store.getMetric(agent, kFeatures + "Deep diagnostics:Enabled") != null
					&& store.getMetric(agent, kFeatures + "Shop tracing:Enabled") != null);
			assertEquals("1", store.getMetric(agent, kFeatures + "Shop tracing:Enabled").getLastValue());
			assertEquals("0", store.getMetric(agent, kFeatures + "Deep diagnostics:Enabled").getLastValue());
			assertEquals("60", store.getMetric(agent, kFeatures + "Deep diagnostics:Cost").getLastValue());
		} finally {
			standIn.close();
		}
	}
}
