/*
 * The console's reports on what the example application's agent sent to the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The example shop runs with the agent; in the console (ConsoleScreens) a user makes, in the management module
 * editor, a module, a metric grouping of the shop's checkout responses and a report template, and adds a graph of
 * that grouping in the template's report editor. The template's Generate Report dialog fills the report over the last
 * minutes and shows it in the report viewer; Save Report writes the PDF, whose page shows the plotted line.
 */
public class ReportConsoleTest {

	@Test(timeout = 300000)
	public void aTemplateMadeInTheEditorGivesAReportAndItsPdf() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		File pdf = new File(System.getProperty("java.io.tmpdir"), "shop-report-" + ProcessHandle.current().pid() + ".pdf");
		try (AgentRun shop = new AgentRun("ShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "ShopAgent");
			// an order, then two in a later timeslice: two points of the checkouts' line
			shop.send("2");
			AgentRun.await("the first checkout", () -> AgentRun.responses(standIn.getStore(), agent, "Shop|checkout") >= 1);
			shop.send("3", "1");
			AgentRun.await("the next checkouts", () -> AgentRun.responses(standIn.getStore(), agent, "Shop|checkout") >= 3);
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				// a management module, a metric grouping of the checkouts in it and a report template; in the template's
				// report editor (whose logo chooser reads 'No Image chosen') a graph of the grouping, saved with OK; the template's
				// Generate Report dialog
				String[][] steps = { { "menu New Manager Window", "clicked" }, { "menu New Item Command Bundle Noun", "clicked" },
						{ "enter Construct=Shop", "entered" }, { "click OK", "clicked" }, { "tree", "Shop, Report Template Plural Noun]" },
						{ "menu New Item Command Metric Grouping Noun", "clicked" }, { "click OK", "clicked" },
						{ "type ThornhillAgentMetricSpecifierTextField Shop\\|checkout:Responses Per Interval", "typed" },
						{ "click Apply", "clicked" }, { "pause", "" }, { "menu New Item Command Report Template", "clicked" },
						{ "click OK", "clicked" }, { "click Open Report Editor", "clicked" }, { "texts JTextField", "text No Image chosen" },
						{ "click Graph", "clicked" },
						{ "tab Data", "selected" }, { "combo New Item Command Metric Grouping Noun", "chose" }, { "click OK", "clicked" },
						{ "pause", "" }, { "click Generate Report Command", "clicked" } };
				for (String[] step : steps) {
					if (step[0].equals("pause")) {
						Thread.sleep(2000);
					} else {
						assertTrue(step[0], step(console, step[0], step[1], 60000));
					}
				}
				// the report over the last ten minutes, in the viewer
				String start = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(
						new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10)));
				assertTrue(step(console, "type JFormattedTextField " + start, "typed", 60000));
				assertTrue(step(console, "click Generate Report", "clicked", 60000));
				assertNotNull("the report in the viewer", console.readUntil(line -> line.startsWith(
						"window com.dorratra.introscope.console.thornhill.ui.reporting.GenerateReportDialog") && line.contains("Page 1 of 1")));
				// saved as PDF
				assertTrue(step(console, "click Save Report", "clicked", 60000));
				assertTrue(step(console, "choose " + pdf.getPath(), "chose", 60000));
				// written to its end (the writer writes it in pieces) before the console is closed
				AgentRun.await("the PDF", () -> {
					try {
						return pdf.exists() && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF");
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			}
			String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(content.startsWith("%PDF"));
			assertEquals(1, content.split("/Type\\s*/Page\\b", -1).length - 1);
			if (new File("/usr/bin/pdftoppm").canExecute()) {
				Process render = new ProcessBuilder("/usr/bin/pdftoppm", "-png", "-r", "50", "-singlefile", pdf.getPath(), pdf.getPath())
						.inheritIO().start();
				assertEquals(0, render.waitFor());
				File page = new File(pdf.getPath() + ".png");
				assertTrue("the page shows the plotted line", ReportTest.countRedPixels(ImageIO.read(page)) > 10);
				page.delete();
			}
		} finally {
			pdf.delete();
			standIn.close();
		}
	}

	/**
	 * @return whether the command, repeated until then, had an answer line that starts with (or, for a tree, ends
	 *         with) the text
	 */
	private static boolean step(ConsoleRun console, String command, String answer, long millis) throws Exception {
		return console.await(command, line -> line.startsWith(answer) || line.endsWith(answer), millis).stream()
				.anyMatch(line -> line.startsWith(answer) || line.endsWith(answer));
	}
}
