/*
 * The reports' run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.jdbc.IntroscopeConnection;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupingService;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.reporting.common.IReportService;
import com.dorratra.reporting.common.SaveContributor;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.common.elements.GraphElement;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRRenderable;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * The example shop (example.shop.ShopApp) runs with the agent and reports to the stand-in. A console's session (the
 * JDBC driver's login as Admin gives the post office and session token) creates a metric grouping of the shop's
 * checkout responses, and a template with one graph of that grouping; as the report dialog does, the template's copy
 * gets the last minutes as its range and the report service fills it, and the viewer's PDF saver writes it. The page's
 * chart has the plotted line of the responses the stand-in received.
 */
public class ReportTest {

	@Test(timeout = 180000)
	public void aGraphOfTheShopsCheckoutsIsFilledFromTheStandInsDataAndSavedAsPdf() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("ReportAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "ReportAgent");
			// an order, then two in a later timeslice: two points of the checkouts' line
			app.send("2");
			AgentRun.await("the first checkout", () -> AgentRun.responses(standIn.getStore(), agent, "Shop|checkout") >= 1);
			app.send("3", "1");
			AgentRun.await("the next checkouts", () -> AgentRun.responses(standIn.getStore(), agent, "Shop|checkout") >= 3);
			Class.forName("com.dorratra.introscope.jdbc.IntroscopeDriver");
			try (IntroscopeConnection session = (IntroscopeConnection) DriverManager.getConnection("jdbc:introscope:net//Admin:@127.0.0.1:" + standIn.getPort())) {
				IMetricGroupingService groupings = MessageServiceFactory.getService(session.getPostOffice(), IMetricGroupingService.class);
				IConstruct grouping = (IConstruct) groupings.createNewConstruct(session.getSessionToken(), new ESEMetricGroupingDescriptor(
						"Checkouts", true, new ESEModuleID(1), false, new OldMetricSpecifier(new MatchAllDomainSpecifier(),
								AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(".*\\|ReportAgent"),
								AgentMetricSpecifier.getAgentMetricSpecifier("Shop\\|checkout:Responses Per Interval"))), 0);
				SmartReportsTemplate stored = new SmartReportsTemplate("Shop report");
				GraphElement graph = new GraphElement();
				graph.setMetricGroupingID((ESEMetricGroupingID) grouping.getConstructID());
				stored.insertElement(graph, "Checkout responses", -1);

				SmartReportsTemplate template = stored.copy();
				template.getReportElement().setStartDate(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)));
				template.getReportElement().setEndDate(new Date());
				template.getReportElement().validateDateRange();
				IReportService reports = MessageServiceFactory.getService(session.getPostOffice(), IReportService.class);
				JasperPrint report = reports.fillSmartReport(session.getSessionToken(), template);

				assertEquals(1, report.getPages().size());
				JRPrintImage image = (JRPrintImage) report.getPages().get(0).getElements().get(0);
				BufferedImage chart = ImageIO.read(new ByteArrayInputStream(((JRRenderable) image.getRenderable()).getImageData()));
				assertTrue("the plotted line of the checkouts", countRedPixels(chart) > 50);

				File pdf = File.createTempFile("shop-report", ".pdf");
				SaveContributor.getSupportedExporters(false).get(0).save(report, pdf);
				String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
				assertTrue(content.startsWith("%PDF"));
				assertEquals(1, content.split("/Type\\s*/Page\\b", -1).length - 1);
				assertTrue("the chart's image on the page", content.contains("/Subtype/Image") || content.contains("/Subtype /Image"));
				if (new File("/usr/bin/pdftoppm").canExecute()) {
					Process render = new ProcessBuilder("/usr/bin/pdftoppm", "-png", "-r", "50", "-singlefile", pdf.getPath(),
							pdf.getPath()).inheritIO().start();
					assertEquals(0, render.waitFor());
					File page = new File(pdf.getPath() + ".png");
					assertTrue("the page shows the plotted line", countRedPixels(ImageIO.read(page)) > 10);
					page.delete();
				}
				pdf.delete();
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * @return the pixels of the first series' colour (red), smoothed or not
	 */
	static int countRedPixels(BufferedImage image) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				count += ((rgb >> 16) & 0xFF) > 200 && ((rgb >> 8) & 0xFF) < 160 && (rgb & 0xFF) < 160 ? 1 : 0;
			}
		}
		return count;
	}
}
