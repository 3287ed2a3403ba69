/*
 * Shutoff from the desktop console: the console's command relayed by the server's stand-in to the example
 * shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.Properties;

import org.junit.Test;

/**
 * The console logs in and opens the investigator; the example shop takes orders. "Shutoff" from the popup of the
 * shop's Shop|price metric in the agent's tree: the stand-in keeps it and tells the agent (its connection manager traces
 * what it was told), which stops reporting Shop|price's values (Shop|checkout's still arrive), and tells it again when
 * the shop is started anew (the agent connects again and turns its shutoffs back on).
 */
public class ConsoleShutoffTest {

	private static final String kPrice = "Shop|price:Average Response Time (ms)";

	private static final String kCheckout = "Shop|checkout:Average Response Time (ms)";

	@Test(timeout = 300000)
	public void shutoffOfAMetricReachesTheAgentAndHoldsAsItReconnects() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.log.level.IntroscopeAgent.IsengardServerConnectionManager", "TRACE");
		AgentRun shop = null;
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			assertTrue(!console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
			assertTrue(!console.await("tab Investigator Agents Tab", line -> line.endsWith("selected"), 60000).isEmpty());
			shop = new AgentRun("ShutoffShop", standIn.getPort(), new String[0], profile, new String[0], "example.shop.ShopApp");
			String agent = AgentRun.awaitAgent(standIn.getStore(), "ShutoffShop");
			assertTrue(!console.await("tree", row -> row.endsWith("|" + kPrice + "]"), 90000).isEmpty());
			console.answer("selectpath |" + kPrice + "]");
			for (long end = System.currentTimeMillis() + 30000; console.answer("menu Formatted Shutoff Item Average Response Time (ms)")
					.isEmpty(); Thread.sleep(2000)) {
				assertTrue(System.currentTimeMillis() < end);
				console.answer("popuprow |" + kPrice + "]");
			}
			AgentRun.await("the shutoff kept", () -> standIn.getStore().isShutoff(agent, kPrice, true));
			String told = "tellObserversAboutMetricShutoff : metric = " + kPrice + " ; isShutoff = true";
			AgentRun first = shop;
			AgentRun.await("the agent told", () -> first.countHolding(told) == 1);
			// from the timeslice after next on, the stand-in gets no Shop|price values while Shop|checkout still arrives
			int seen = timeslices(standIn, agent, kCheckout);
			AgentRun.await("the next timeslice", () -> timeslices(standIn, agent, kCheckout) > seen);
			int prices = timeslices(standIn, agent, kPrice);
			AgentRun.await("two more timeslices", () -> timeslices(standIn, agent, kCheckout) > seen + 2);
			assertEquals(prices, timeslices(standIn, agent, kPrice));
			// the shop started anew: its agent connects again and is told the shutoff again
			shop.close();
			shop = new AgentRun("ShutoffShop", standIn.getPort(), new String[0], profile, new String[0], "example.shop.ShopApp");
			AgentRun again = shop;
			AgentRun.await("the agent told again", () -> again.countHolding(told) == 1);
		} finally {
			if (shop != null) {
				shop.close();
			}
			standIn.close();
		}
	}

	private static int timeslices(ServerStandIn standIn, String agent, String metric) {
		return standIn.getStore().getMetric(agent, metric).getTimeslices();
	}
}
