/*
 * The thread dumps' agent side against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.common.WrapperWilyThreaddump;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example shop (example.shop.ShopApp, waiting for orders on its standard input) runs with the agent and its
 * thread dump extension (ThreadDump.jar: ThreadDumpService adds ThreadDumpBean, which registers the agent's
 * IAgentThreadDumpService): the stand-in asks the agent for a thread dump through that service and receives the
 * shop's main thread, waiting in ShopApp.main.
 */
public class ThreadDumpTest {

	@Test(timeout = 180000)
	public void theStandInTakesAThreadDumpOfTheAgentsJvm() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("ThreadDumpAgent", standIn.getPort(), new String[0], new Properties(), new String[0],
				"example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "ThreadDumpAgent");
			WrapperWilyThreaddump[] dump = new WrapperWilyThreaddump[1];
			AgentRun.await("the agent's thread dump service", () -> {
				try {
					dump[0] = standIn.getThreadDumps().takeThreadDump(agent, "test");
					return true;
				} catch (Exception e) {
					return false; // not registered yet
				}
			});
			assertFalse(dump[0].getErrorFlag());
			WilyThreadInfo[] threads = ((WilyThreadDump) dump[0].getWilyThreadDump()).getThreads();
			assertTrue(Arrays.stream(threads).anyMatch(thread -> thread.getThreadName().equals("main")
					&& Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().equals("example.shop.ShopApp"))));
		} finally {
			standIn.close();
		}
	}

	@Test(timeout = 180000)
	public void anErrorsThreadSnapshotIsNamedAfterItsComponent() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Properties snapshots = new Properties();
		snapshots.setProperty("introscope.agent.threaddump.auto.stacktrace.enable", "true");
		try (AgentRun shop = new AgentRun("SnapshotShop", standIn.getPort(), new String[0], snapshots, new String[0],
				"example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "SnapshotShop");
			// an order of no items fails: its error snapshot brings a thread snapshot, "<component> Error Event Thread
			// Snapshot (n frames)", once ThreadDumpBean is active (added after the agent connects), so the order is repeated
			AgentRun.await("the error's thread snapshot", () -> {
				try {
					shop.send("0");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return standIn.getStore().getTransactions(agent).stream()
						.anyMatch(trace -> trace.getResource().contains(" Error Event Thread Snapshot ("));
			});
		} finally {
			standIn.close();
		}
	}
}
