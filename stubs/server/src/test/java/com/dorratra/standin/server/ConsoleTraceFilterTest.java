/*
 * A transaction trace session started in the desktop console with 117's trace filter against the server's
 * stand-in and the example shop's agent.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;

/**
 * The console's session dialog with 117's filter panel selected beside the threshold (0 ms): a filter "Exception exists"
 * (the workstation's settings offer the field Exception) is added, set, and the session started. Of the shop's orders
 * then placed the agent sends the traces of all, and only the failed ones (their checkout carries the exception it threw)
 * reach the traces window.
 */
public class ConsoleTraceFilterTest {

	@Test(timeout = 240000)
	public void a117FilterNarrowsTheSession() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		// the console's installation, with the trace fields that 117's filter panel offers
		Path home = Files.createTempDirectory("console");
		AgentRun.copy(new File(System.getProperty("standin.consoleHome")).toPath(), home);
		Files.write(home.resolve("config/IntroscopeWorkstation.properties"),
				"\nintroscope.workstation.transactiontrace.soafilterfields=Exception\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		try (AgentRun shop = new AgentRun("FilteredShop", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "FilteredShop");
			String consoleHome = System.getProperty("standin.consoleHome");
			ConsoleRun run;
			try {
				System.setProperty("standin.consoleHome", home.toString());
				run = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName());
			} finally {
				System.setProperty("standin.consoleHome", consoleHome);
			}
			try (ConsoleRun console = run) {
				assertTrue(!console.await("menu ITTNew Session Action", line -> line.startsWith("clicked"), 60000).isEmpty());
				assertTrue(!console.await("last check SoaTransactionTraceComplexFilterPanel", line -> line.startsWith("checked"), 30000).isEmpty());
				assertTrue(!console.await("last type WilyTimeTextField 0", line -> line.startsWith("typed"), 10000).isEmpty());
				assertTrue(!console.await("last combo Exception", line -> line.startsWith("chose"), 10000).isEmpty());
				assertTrue(!console.await("last combo Transaction trace parameter operator exists", line -> line.startsWith("chose"), 10000).isEmpty());
				assertTrue(!console.await("last click Sip and small", line -> line.startsWith("clicked"), 10000).isEmpty());
				assertTrue(!console.await("last click Set filter", line -> line.startsWith("clicked"), 10000).isEmpty());
				assertTrue(!console.await("last click OK", line -> line.startsWith("clicked"), 10000).isEmpty());
				assertTrue(console.readUntil(line -> line.startsWith(
						"window com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceWindow"), 60000) != null);
				// ten orders that pass, three that fail: the agent sends the traces of all (the stand-in narrows them)
				int sent = standIn.getStore().getTransactions(agent).size();
				shop.send("2", "2", "2", "2", "2", "0", "0", "0", "2", "2", "2", "2", "2");
				AgentRun.await("the orders' traces", () -> standIn.getStore().getTransactions(agent).size() >= sent + 13);
				List<String> rows = console.await("tables", line -> line.contains("Shop|checkout"), 30000);
				Thread.sleep(2000);
				rows = console.answer("tables");
				long traces = rows.stream().filter(line -> line.startsWith("row ") && line.contains("Shop|checkout")).count();
				assertTrue(rows.toString(), traces >= 1 && traces <= 3);
			}
		} finally {
			standIn.close();
		}
	}
}
