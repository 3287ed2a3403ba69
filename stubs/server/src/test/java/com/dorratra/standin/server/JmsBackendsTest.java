/*
 * The JMS backend extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example application (example.backends.JmsApp) sends messages to queues of an embedded ActiveMQ broker and
 * receives them, within a traced method of its own (a transaction), with the agent and the extension's directives
 * (jmsbackends.pbd): the sends and receives reach the stand-in as backends named by queue.
 */
public class JmsBackendsTest {

	@Test(timeout = 180000)
	public void sentAndReceivedMessagesAreBackendsPerQueue() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("JmsAgent", standIn.getPort(), new String[] { "jmsbackends.pbd",
				"jmsapp.pbd=TraceOneMethodOfClass: example.backends.JmsApp exchange BlamePointTracer \"JmsApp|exchange\"\n" },
				new String[0], "example.backends.JmsApp")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "JmsAgent");
			app.send("orders", "orders", "invoices");
			AgentRun.await("the messages' metrics", () -> AgentRun.responses(store, agent, "JmsApp|exchange") >= 3
					&& AgentRun.responses(store, agent, "Backends|JMS|Queues|invoices|Receive") >= 1);
			assertEquals(2, app.count("orders: message"));
			assertEquals(2, AgentRun.responses(store, agent, "Backends|JMS|Queues|orders|Send"), 0);
			assertEquals(2, AgentRun.responses(store, agent, "Backends|JMS|Queues|orders|Receive"), 0);
			assertEquals(1, AgentRun.responses(store, agent, "Backends|JMS|Queues|invoices|Send"), 0);
			assertEquals(1, AgentRun.responses(store, agent, "Backends|JMS|Queues|invoices|Receive"), 0);
		} finally {
			standIn.close();
		}
	}
}
