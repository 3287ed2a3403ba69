/*
 * The console's alert preview and its Publish MIB window on a metric grouping of the example application's
 * agent, made in the management module editor.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.standin.server.ManagementModuleEditorTest.StandInOutput;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.List;

import org.junit.Test;

/**
 * With SNMP on at the stand-in, the console makes a module and a metric grouping of the shop's checkout metric
 * (ManagementModuleEditorTest), an alert on it, whose preview graphs the grouping's data, and an SNMP collection of
 * it; then it publishes the MIB from the console's menu: the stand-in's MIB holds the collection and the metric.
 */
public class PublishMibTest {

	@Test(timeout = 300000)
	public void theAlertPreviewShowsItsDataAndTheMibHoldsTheSnmpCollection() throws Exception {
		System.setProperty("introscope.enterprisemanager.snmp.enable", "true");
		StandInOutput out = new StandInOutput();
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), out);
		try (AgentRun shop = new AgentRun("PreviewShopAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			shop.send("2");
			AgentRun.awaitAgent(standIn.getStore(), "PreviewShopAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				ManagementModuleEditorTest.makeModuleAndGrouping(console, out);
				ManagementModuleEditorTest.click(console, "menu New Item Command Simple Alert Noun");
				ManagementModuleEditorTest.click(console, "click OK");
				assertTrue(console.await("combo New Item Command Metric Grouping Noun", line -> line.startsWith("chose"), 60000).size() > 0);
				ManagementModuleEditorTest.click(console, "click Apply");
				// the alert's preview, opened again (its query follows the grouping it has): the graph of the grouping's data
				out.await(line -> line.startsWith("Construct changed: AESEID: type=Alert"));
				assertFalse(console.answer("select New Item Command Metric Grouping Noun").isEmpty());
				assertFalse(console.answer("select New Item Command Simple Alert Noun").isEmpty());
				List<String> charts = console.await("charts", line -> line.matches("series \\d+: \\[.*[1-9].*\\]"), 60000);
				assertTrue(charts.toString(), charts.stream().anyMatch(line -> line.matches("series \\d+: \\[.*[1-9].*\\]")));
				console.answer("shot /tmp/preview.png");
				// an SNMP collection of the grouping, and its MIB published
				ManagementModuleEditorTest.click(console, "menu New Item Command Snmp Collection Noun");
				ManagementModuleEditorTest.click(console, "click OK");
				// the editor loads the new collection (with a grouping of its own) first
				out.await(line -> line.startsWith("Construct created: AESEID: type=SnmpCollection"));
				console.readUntil(line -> false, 5000);
				assertTrue(console.await("combo New Item Command Metric Grouping Noun", line -> line.startsWith("chose"), 60000).size() > 0);
				console.answer("set Active State=true");
				ManagementModuleEditorTest.click(console, "click Apply");
				out.await(line -> line.startsWith("Construct changed: AESEID: type=SnmpCollection"));
				ManagementModuleEditorTest.click(console, "menu Publish Mib Command");
				assertFalse(console.readUntil(line -> line.startsWith("window ") && line.contains("PublishMibWindow"), 60000) == null);
				console.answer("shot /tmp/mib.png");
				ManagementModuleEditorTest.click(console, "click Publish");
				out.await(line -> line.startsWith("MIB published (consumer types 1, ") && line.endsWith(": 1 SNMP collections"));
				out.await(line -> line.matches("  1\\.1 .*\\|PreviewShopAgent\\|Shop\\|checkout:Responses Per Interval"));
			}
		} finally {
			standIn.close();
			System.clearProperty("introscope.enterprisemanager.snmp.enable");
		}
	}
}
