/*
 * The console's thread dump viewer (123 with 122) on a thread dump that the stand-in takes of the example
 * application's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The example shop runs with the agent and its thread dump extension (as in ThreadDumpTest); the console logs in,
 * opens the investigator, selects the agent and its "Thread Dump" tab (123's bundle adds the viewer's factory), and
 * collects a thread dump as a user does: the table lists the shop's main thread, waiting in ShopApp; the state filter
 * keeps the waiting threads, the search the one whose stack holds ShopApp; the dump is saved to a file.
 */
public class ThreadDumpViewerTest {

	@Test(timeout = 300000)
	public void theConsoleCollectsFiltersAndSavesTheAgentsThreadDump() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		File saved = File.createTempFile("threaddump", ".tda");
		saved.delete();
		try (AgentRun shop = new AgentRun("ThreadDumpAgent", standIn.getPort(), new String[0], new Properties(), new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "ThreadDumpAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertFalse(console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
				List<String> tree = console.await("tree", row -> row.endsWith("|ThreadDumpAgent|Threads]"), 60000);
				console.answer("tab Investigator Agents Tab");
				// the agent's node: the fifth of a path (item browser, domain, host, process, agent, resource)
				String[] path = tree.stream().filter(row -> row.endsWith("|ThreadDumpAgent|Threads]")).findFirst().get().split(", ");
				console.answer("selectpath , " + path[2] + ", " + path[3] + ", " + path[4] + "]");
				assertTrue(console.await("tab Thread Dump", line -> line.startsWith("tab "), 30000).size() > 0);
				console.await("click Collect Thread Dump", line -> line.startsWith("clicked"), 30000);
				console.await("click Yes", line -> line.startsWith("clicked"), 30000);
				// the table: ID, name, state, top of stack
				List<String> rows = console.await("tables", row -> row.contains(", main, "), 60000);
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains(", main, ")));
				console.answer("shot /tmp/threaddump.png");
				console.answer("combo Waiting");
				rows = console.answer("tables");
				assertTrue(rows.toString(), rows.stream().filter(row -> row.matches("row \\[\\d+, .*, [A-Z_]+, .*"))
						.allMatch(row -> row.matches("row \\[\\d+, .*, (TIMED_)?WAITING, .*")));
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("row \\[\\d+, .*, (TIMED_)?WAITING, .*")));
				console.answer("combo All");
				console.answer("enter Search:=ShopApp");
				rows = console.answer("tables");
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains(", main, ")));
				assertFalse(rows.toString(), rows.stream().anyMatch(row -> row.contains("Reference Handler")));
				console.await("click Save Thread Dump", line -> line.startsWith("clicked"), 30000);
				console.await("choose " + saved.getAbsolutePath(), line -> line.startsWith("chose"), 30000);
				AgentRun.await("the saved thread dump", () -> saved.length() > 0);
				assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("example.shop.ShopApp"));
			}
		} finally {
			saved.delete();
			standIn.close();
		}
	}
}
