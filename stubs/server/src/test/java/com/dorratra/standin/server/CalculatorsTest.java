/*
 * The calculator extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example shop (example.shop.ShopApp) runs with the agent and a calculator set in JSON, named by the profile's property
 * com.dorratra.instroscope.agent.metric.calculators.shop: for each Shop method's responses it derives
 * "Shop|&lt;method&gt;:Doubled Responses", twice the responses, which reaches the stand-in beside its source metric.
 */
public class CalculatorsTest {

	@Test(timeout = 180000)
	public void aJsonCalculatorDerivesAMetricFromTheShopsMetrics() throws Exception {
		File json = File.createTempFile("shop-calculators", ".json");
		Files.write(json.toPath(), ("{\"name\": \"Shop\", \"calculators\": [{\"metricPattern\": \"Shop|{0}:Responses Per Interval\","
				+ " \"operations\": [{\"type\": \"MultiplyOperation\", \"resultMetric\": \"Shop|{0}:Doubled Responses\","
				+ " \"operand1\": {\"type\": \"MetricValue\", \"metricPath\": \"Shop|{0}:Responses Per Interval\"},"
				+ " \"operand2\": {\"type\": \"IntegerConstant\", \"value\": 2}}]}]}").getBytes(StandardCharsets.UTF_8));
		Properties profile = new Properties();
		profile.setProperty("com.dorratra.instroscope.agent.metric.calculators.shop", json.getAbsolutePath());
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("CalcAgent", standIn.getPort(), new String[0], profile, new String[0],
						"example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "CalcAgent");
			app.send("3", "4");
			// checkout's responses are recorded after its last price (it packs the items), maybe in a later timeslice
			AgentRun.await("the derived metrics", () -> ExampleHost.total(store, agent, "Shop|price:Doubled Responses") >= 14
					&& ExampleHost.total(store, agent, "Shop|checkout:Doubled Responses") >= 4);
			assertEquals(7, AgentRun.responses(store, agent, "Shop|price"), 0);
			assertEquals(14, ExampleHost.total(store, agent, "Shop|price:Doubled Responses"), 0);
			assertEquals(4, ExampleHost.total(store, agent, "Shop|checkout:Doubled Responses"), 0);
		} finally {
			standIn.close();
		}
	}

	/**
	 * A calculator that replaces each method's errors by "Failed Orders" removes a source metric that price, which
	 * never fails, does not have: the timeslice still reaches the stand-in.
	 */
	@Test(timeout = 180000)
	public void aCalculatorRemovingAnAbsentSourceMetricKeepsTheTimeslice() throws Exception {
		File json = File.createTempFile("shop-calculators", ".json");
		Files.write(json.toPath(), ("{\"name\": \"Shop\", \"calculators\": [{\"metricPattern\": \"Shop|{0}:Responses Per Interval\","
				+ " \"operations\": [{\"type\": \"AddOperation\", \"resultMetric\": \"Shop|{0}:Failed Orders\","
				+ " \"operand1\": {\"type\": \"MetricValue\", \"metricPath\": \"Shop|{0}:Errors Per Interval\", \"removeSourceMetric\": true},"
				+ " \"operand2\": {\"type\": \"IntegerConstant\", \"value\": 0}}]}]}").getBytes(StandardCharsets.UTF_8));
		Properties profile = new Properties();
		profile.setProperty("com.dorratra.instroscope.agent.metric.calculators.shop", json.getAbsolutePath());
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("CalcRemoveAgent", standIn.getPort(), new String[0], profile, new String[0],
						"example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "CalcRemoveAgent");
			app.send("3", "0", "4");
			AgentRun.await("the failed order", () -> ExampleHost.total(store, agent, "Shop|checkout:Failed Orders") >= 1
					&& AgentRun.responses(store, agent, "Shop|price") >= 7);
			assertEquals(1, ExampleHost.total(store, agent, "Shop|checkout:Failed Orders"), 0);
			assertEquals(7, AgentRun.responses(store, agent, "Shop|price"), 0);
		} finally {
			standIn.close();
		}
	}
}
