/*
 * A server-side alert action (003's mail action) run by the server's stand-in when an alert triggers.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.jdbc.IntroscopeConnection;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.action.IAlertActionService;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupingService;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Assume;
import org.junit.Test;

/**
 * The stand-in loads 003's mail action factory as the server loads an extension's (setting
 * standin.alertActionFactories). A console's session (the JDBC driver's login) makes a metric grouping of the example
 * shop's checkouts, the mail action (its key and settings, as the console's editor keeps them) and an alert whose danger
 * (three checkouts in a timeslice) runs it. Four orders come in one timeslice (or are sent again): the alert triggers
 * and the action mails the SMTP catcher on this machine (SMTP's port, as the action gives no other) with the alert's
 * name and status.
 */
public class ServerAlertActionTest {

	@Test(timeout = 240000)
	public void anAlertOnTheShopsCheckoutsMailsTheCatcherThroughTheMailAction() throws Exception {
		SmtpCatcher catcher;
		try {
			catcher = new SmtpCatcher(25);
		} catch (BindException e) {
			Assume.assumeNoException("SMTP's port can't be taken here", e);
			return;
		}
		System.setProperty(AlertService.kAlertActionFactoriesProperty,
				"MBConnectExtendedMailAction=de.ixtatia.mbconnect.introscope.addons.htmlmail.em.ExtendedMailActionFactory");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (SmtpCatcher mails = catcher;
				AgentRun app = new AgentRun("AlertAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "AlertAgent");
			Class.forName("com.dorratra.introscope.jdbc.IntroscopeDriver");
			try (IntroscopeConnection session = (IntroscopeConnection) DriverManager.getConnection("jdbc:introscope:net//Admin:@127.0.0.1:" + standIn.getPort())) {
				ESEModuleID module = new ESEModuleID(1);
				IConstruct grouping = (IConstruct) MessageServiceFactory.getService(session.getPostOffice(), IMetricGroupingService.class)
						.createNewConstruct(session.getSessionToken(), new ESEMetricGroupingDescriptor("Checkouts", true, module, false,
								new OldMetricSpecifier(new MatchAllDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(".*\\|AlertAgent"),
										AgentMetricSpecifier.getAgentMetricSpecifier("Shop\\|checkout:Responses Per Interval"))), 0);
				Map<String, String> settings = new HashMap<String, String>();
				settings.put("mail.smtp.host", "127.0.0.1");
				settings.put("mail.smtp.sender", "standin@localhost");
				settings.put("mail.smtp.recipient", "ops@localhost");
				settings.put("mail.smtp.host.title", "Alert {3}");
				settings.put("mail.smtp.text", "Alert {3} is at status {4} on {MetricPart:5}");
				IConstruct action = (IConstruct) MessageServiceFactory.getService(session.getPostOffice(), IAlertActionService.class)
						.createNewConstruct(session.getSessionToken(), new SimpleAlertActionDescriptor("Mail the shop's team", true, module,
								"MBConnectExtendedMailAction", settings), 0);
				MessageServiceFactory.getService(session.getPostOffice(), IAlertService.class).createNewConstruct(session.getSessionToken(),
						new ESESimpleAlertDescriptor("Busy checkouts", module, (ESEMetricGroupingID) grouping.getConstructID(),
								Frequency.getFrequencyInSeconds(15), ESESimpleAlertDescriptor.kCombinationOperatorIfAny,
								ESESimpleAlertDescriptor.kComparisonOperatorGreaterThan, 2L, 3L, 0, 0, 1, 1, 1, 1, false,
								AESEAlertDescriptor.kAlertTriggerModeEscalatingEdges, new ESEAlertActionID[0],
								new ESEAlertActionID[] { (ESEAlertActionID) action.getConstructID() }), 0);
			}
			// four orders that a timeslice's end splits pass no danger value: they are sent again until the mail comes
			SmtpCatcher.Mail mail = null;
			for (long deadline = System.currentTimeMillis() + AgentRun.kTimeoutMillis; mail == null
					&& System.currentTimeMillis() < deadline;) {
				app.send("1", "1", "1", "1");
				mail = mails.awaitMail(20000);
			}
			assertNotNull("a mail of the alert", mail);
			assertEquals("standin@localhost", mail.getSender());
			assertEquals("ops@localhost", mail.getRecipients().get(0));
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(mail.getData().getBytes(StandardCharsets.ISO_8859_1)));
			assertEquals("Alert Busy checkouts", message.getSubject());
			assertTrue(message.getContent().toString(), message.getContent().toString().startsWith("Alert Busy checkouts is at status 3 on checkout;"));
		} finally {
			System.clearProperty(AlertService.kAlertActionFactoriesProperty);
			standIn.close();
		}
	}
}
