/*
 * Transaction trace sessions (the agent's and the stand-in's side) against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The example shop runs with the agent; the stand-in starts a trace session for the agent with a duration threshold
 * (ThresholdTransactionTraceFilter): of the orders then placed, those over the threshold come back as transaction
 * traces whose root is the traced checkout, with its duration, and whose components are its traced price calls.
 */
public class TransactionTracesTest {

	@Test(timeout = 240000)
	public void aTraceSessionBringsTheSlowCallsWithTheirComponents() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("TracedShop", standIn.getPort(), new String[0], new String[0],
				"example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "TracedShop");
			ThresholdTransactionTraceFilter session = new ThresholdTransactionTraceFilter(60);
			assertTrue(store.updateTransactionTraceFilter(agent, session, true));
			// an order sleeps 10 ms per item: orders of 10 items pass the threshold, orders of 1 item don't (even if slowed)
			AgentRun.await("the slow orders' traces", () -> {
				try {
					app.send("10", "1");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return !sessionTraces(store, agent, session).isEmpty();
			});
			for (TransactionComponentData trace : sessionTraces(store, agent, session)) {
				assertEquals("Shop|checkout", trace.getResource());
				assertTrue("duration " + trace.getDurationInMillisecs(), trace.getDurationInMillisecs() >= 60);
				assertEquals(10, trace.getCalledComponentCount());
				for (TransactionComponentData price : trace.getSubNodes()) {
					assertEquals("Shop|price", price.getResource());
					assertEquals("price", price.getParameterValue("Method"));
				}
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * @return the traces the agent sent for the session (it also sends traces of its own, such as automatic ones)
	 */
	private static List<TransactionComponentData> sessionTraces(AgentDataStore store, String agent,
			ThresholdTransactionTraceFilter session) {
		return store.getTransactions(agent).stream()
				.filter(trace -> session.toString().equals(trace.getParameterValue("Trace Reason")))
				.collect(Collectors.toList());
	}
}
