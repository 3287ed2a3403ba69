/*
 * The business transaction extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The stand-in defines one business transaction, "Shop|Browse Menu|Menu Page", identified by the URL path /shop/menu
 * (its setting standin.bizdef.transactions). The example web application (example.tomcat.TomcatApp on Tomcat 7) runs
 * with the agent and the extension's directives (biztrxhttp.pbd, listed before the servlet directives): once the agent
 * has fetched the definitions, a request for the menu is measured under the transaction's name from its start (the
 * business transaction tracer reads the request), and a request for another page is not.
 */
public class BusinessTransactionsTest {

	private static final String kMenuPage = "Business Segment|Shop|Browse Menu|Menu Page:Responses Per Interval";

	@Test(timeout = 180000)
	public void anHttpRequestMatchingADefinitionGivesItsTransactionsMetrics() throws Exception {
		System.setProperty("standin.bizdef.transactions", "Shop|Browse Menu|Menu Page=URL:Path:/shop/menu*");
		ServerStandIn standIn;
		try {
			standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		} finally {
			System.clearProperty("standin.bizdef.transactions");
		}
		try (ExampleHost tomcat = new ExampleHost("BizTrxAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "biztrxhttp.pbd", "servlet.pbd" }, Collections.<String, String>emptyMap())) {
			String shop = "http://127.0.0.1:" + tomcat.awaitPort() + "/shop/";
			AgentDataStore store = standIn.getStore();
			String agent = tomcat.awaitAgent(store);
			ExampleHost.await("the menu's business transaction", () -> {
				try {
					ExampleHost.get(shop + "page");
					ExampleHost.get(shop + "menu");
					Thread.sleep(1000);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return ExampleHost.total(store, agent, kMenuPage) >= 1;
			});
			assertTrue(store.getMetric(agent, "Business Segment|Shop|Browse Menu|Menu Page:Average Response Time (ms)") != null);
			// matched at the request's start too: its concurrent invocations
			AgentDataStore.MetricTotals concurrent = store.getMetric(agent,
					"Business Segment|Shop|Browse Menu|Menu Page:Concurrent Invocations");
			assertTrue(concurrent != null && concurrent.getDataPointCount() > 0);
			for (String metric : store.getMetricNames(agent)) {
				assertTrue(metric, !metric.startsWith("Business Segment|") || metric.startsWith("Business Segment|Shop|Browse Menu|Menu Page:")
						|| !metric.contains("Shop"));
			}
		} finally {
			standIn.close();
		}
	}
}
