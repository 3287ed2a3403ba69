/*
 * The desktop console's historical transaction trace query on the traces that the server's stand-in kept.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * The example shop runs with the agent and a trace session over 25 ms (started by the stand-in) brings its traces of
 * orders of 4 items to the stand-in, which keeps them. In the console (ConsoleScreens) the user opens the query
 * window from its menu and queries "checkout": the kept checkouts show in its table; the query "price", which no
 * trace's root holds, finds none. A found trace, selected and exported as text, is written to the file chosen.
 */
public class ConsoleTraceQueryTest {

	@Test(timeout = 240000)
	public void theQueryWindowFindsTheKeptTraces() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun shop = new AgentRun("QueriedShop", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "QueriedShop");
			assertTrue(standIn.getStore().updateTransactionTraceFilter(agent, new ThresholdTransactionTraceFilter(25), true));
			AgentRun.await("the checkouts' traces", () -> {
				try {
					shop.send("4");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return standIn.getStore().getTransactions(agent).stream().anyMatch(trace -> trace.getResource().equals("Shop|checkout"));
			});
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertTrue(!console.await("menu ITTQuery Transactions Action", line -> line.startsWith("clicked"), 60000).isEmpty());
				assertTrue(!console.await("last type SearchableComboBox price", line -> line.startsWith("typed"), 30000).isEmpty());
				console.answer("last click ITTGo");
				Thread.sleep(3000);
				List<String> none = console.answer("tables");
				assertTrue(!console.await("last type SearchableComboBox checkout", line -> line.startsWith("typed"), 30000).isEmpty());
				console.answer("last click ITTGo");
				List<String> rows = console.await("tables", row -> row.contains("Shop|checkout"), 30000);
				console.answer("shot /tmp/query.png");
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Shop|checkout") && row.contains("QueriedShop")));
				assertTrue(none.toString(), none.stream().noneMatch(row -> row.contains("Shop|")));
				// the selected trace exported as text (the export's stylesheet): its checkout and price calls
				Path export = Files.createTempDirectory("export").resolve("checkout.txt");
				assertTrue(!console.await("row Shop|checkout", line -> line.endsWith("selected"), 10000).isEmpty());
				assertTrue(!console.await("menu ITTExport Action", line -> line.startsWith("clicked"), 10000).isEmpty());
				assertTrue(!console.await("choose " + export, line -> line.startsWith("chose"), 10000).isEmpty());
				AgentRun.await("the export", () -> {
					try {
						String text = Files.exists(export) ? new String(Files.readAllBytes(export), StandardCharsets.UTF_8) : "";
						return text.contains("Shop|checkout") && text.contains("Shop|price") && text.contains("QueriedShop");
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			}
		} finally {
			standIn.close();
		}
	}
}
