/*
 * The management module editor's search (126) on the constructs kept by the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;

import org.junit.Test;

/**
 * The console logs in and opens the management module editor, as a user makes a management module ("Shop Module")
 * and a metric grouping in it; the module's "Search" tab (126's bundle adds the viewer) lists the grouping, and its
 * search field keeps the constructs that match the text typed.
 */
public class ConstructSearchViewerTest {

	@Test(timeout = 300000)
	public void theModuleEditorSearchesTheModulesConstructs() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			assertFalse(console.await("menu New Manager Window", line -> line.startsWith("clicked"), 60000).isEmpty());
			console.await("menu New Item Command Bundle Noun", line -> line.startsWith("clicked"), 30000);
			console.await("enter Construct=Shop Module", line -> line.startsWith("entered"), 30000);
			console.answer("click OK");
			console.await("select Shop Module", line -> line.startsWith("selected"), 30000);
			console.await("menu New Item Command Metric Grouping Noun", line -> line.startsWith("clicked"), 30000);
			console.await("click OK", line -> line.startsWith("clicked"), 30000);
			console.await("tree", row -> row.endsWith(", Shop Module, Metric Grouping Plural Noun, New Item Command Metric Grouping Noun]"), 30000);
			// the new grouping's editor is open: its changes are applied before the module is selected
			console.answer("click Apply");
			console.answer("selectpath , Bundle Plural Noun, Shop Module]");
			assertFalse(console.await("tab Search", line -> line.startsWith("tab "), 30000).isEmpty());
			// the table: name, module, domain
			List<String> rows = console.await("tables", row -> row.startsWith("row [New Item Command Metric Grouping Noun, "), 30000);
			console.answer("shot /tmp/search.png");
			assertTrue(rows.toString(), rows.contains("row [New Item Command Metric Grouping Noun, Shop Module, SuperDomain]"));
			console.answer("enter Search:=Grouping");
			assertTrue(console.answer("tables").contains("row [New Item Command Metric Grouping Noun, Shop Module, SuperDomain]"));
			console.answer("enter Search:=Dashboard");
			assertEquals(0, console.answer("tables").stream().filter(row -> row.startsWith("row ")).count());
		} finally {
			standIn.close();
		}
	}
}
