/*
 * The console's alert actions (113's and 115's modules and editors) and its alert notifications
 * against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.extensions.shared.alertactions.SendSMTPMailActionDescriptor;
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
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * In the management module editor (Elements > New ...), a module and an action of each alert action module (113's
 * console notification, SNMP notification, SMTP mail and shell command, 115's SNMP action) are made: each action's
 * editor opens. The console notification is made active and the mail's recipient is changed in their editors and
 * applied: the stand-in keeps them. An alert on the example shop's checkouts (made by another session) runs the
 * console notification when four orders come in a timeslice: the console's alert notification window shows it.
 */
public class AlertActionsConsoleTest {

	@Test(timeout = 600000)
	public void theActionsEditorsOpenInTheModuleEditorAndTheConsoleIsNotifiedWhenTheAlertFires() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun shop = new AgentRun("NotifyAgent", standIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "NotifyAgent");
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				console.await("menus", line -> line.equals("item New Manager Window"), 120000);
				console.answer("menu New Manager Window");
				console.await("menus", line -> line.equals("item New Item Command Bundle Noun"), 60000);
				create(console, "Bundle Noun", "Shop Module", "Bundle Jar File");
				create(console, "SNMP Notification Action", "Trap the ops", "Active State");
				create(console, "Shell Command Action", "Run a script", "Shell Command Which Command");
				create(console, "SNMP Alert Action", "Trap the manager", "SNMP host IP");
				create(console, "SMTP Mail Action", "Mail the team", "Send SMTPMail Command SMTPHost");
				console.answer("set Send SMTPMail Command To=ops@localhost");
				console.answer("click Apply");
				create(console, "Console Notification Action", "Tell the console", "Active State");
				console.answer("set Active State=true");
				console.answer("click Apply");

				Class.forName("com.dorratra.introscope.jdbc.IntroscopeDriver");
				try (IntroscopeConnection session = (IntroscopeConnection) DriverManager.getConnection("jdbc:introscope:net//Admin:@127.0.0.1:" + standIn.getPort())) {
					Map<String, IConstruct> actions = new HashMap<String, IConstruct>();
					AgentRun.await("the applied actions", () -> {
						try {
							for (Object action : MessageServiceFactory.getService(session.getPostOffice(), IAlertActionService.class)
									.getConstructs(session.getSessionToken())) {
								actions.put(((IConstruct) action).getName(), (IConstruct) action);
							}
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						return actions.size() == 5 && ((AAlertActionDescriptor) actions.get("Tell the console").getESEDescriptor()).isIndividuallyActive()
								&& "ops@localhost".equals(((SendSMTPMailActionDescriptor) actions.get("Mail the team").getESEDescriptor()).getRecipient());
					});
					assertEquals("SnmpNotificationAction", ((AAlertActionDescriptor) actions.get("Trap the ops").getESEDescriptor()).getActionKey());
					assertEquals("SNMP Alert Action", ((AAlertActionDescriptor) actions.get("Trap the manager").getESEDescriptor()).getActionKey());

					IConstruct grouping = MessageServiceFactory.getService(session.getPostOffice(), IMetricGroupingService.class)
							.createNewConstruct(session.getSessionToken(), new ESEMetricGroupingDescriptor("Checkouts", true,
									((AAlertActionDescriptor) actions.get("Tell the console").getESEDescriptor()).getModuleID(), false,
									new OldMetricSpecifier(new MatchAllDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(".*\\|NotifyAgent"),
											AgentMetricSpecifier.getAgentMetricSpecifier("Shop\\|checkout:Responses Per Interval"))), 0);
					MessageServiceFactory.getService(session.getPostOffice(), IAlertService.class).createNewConstruct(session.getSessionToken(),
							new ESESimpleAlertDescriptor("Busy checkouts", ((ESEMetricGroupingDescriptor) grouping.getESEDescriptor()).getModuleID(),
									(ESEMetricGroupingID) grouping.getConstructID(), Frequency.getFrequencyInSeconds(15),
									ESESimpleAlertDescriptor.kCombinationOperatorIfAny, ESESimpleAlertDescriptor.kComparisonOperatorGreaterThan,
									2L, 3L, 0, 0, 1, 1, 1, 1, false, AESEAlertDescriptor.kAlertTriggerModeEscalatingEdges, new ESEAlertActionID[0],
									new ESEAlertActionID[] { (ESEAlertActionID) actions.get("Tell the console").getConstructID() }), 0);
				}
				// the stand-in checks the alert once a timeslice: four orders split over two (caution twice, never danger) are
				// sent again
				String notification = null;
				for (int burst = 0; burst < 3 && notification == null; burst++) {
					shop.send("1", "1", "1", "1");
					notification = console.readUntil(line -> line.startsWith("window ") && line.contains("NotificationMessageFrame"), 60000);
				}
				assertNotNull(notification);
				assertTrue(notification, notification.contains("1 Alert Notification"));
			}
		} finally {
			standIn.close();
		}
	}

	/**
	 * Makes a construct of the kind in the management module editor (its Elements menu) and waits for its editor.
	 *
	 * @param label a label of the construct's editor
	 */
	private static void create(ConsoleRun console, String kind, String name, String label) throws Exception {
		// the Elements menu takes a kind's item once the console has loaded its module
		console.await("menu New Item Command " + kind, line -> line.startsWith("clicked"), 60000);
		console.readUntil(line -> line.startsWith("window ") && line.contains("CreationModalDialog"));
		console.answer("last enter Construct=" + name);
		console.answer("last click OK");
		Predicate<String> editor = line -> line.startsWith("window ") && line.contains("ManagerWindow") && line.contains(name)
				&& line.contains(label);
		if (console.readUntil(editor, 30000) == null) {
			// the editor did not open on the new construct: open it from the module's tree, as a user would
			console.answer("select " + name);
			assertNotNull(kind + "'s editor", console.readUntil(editor, 60000));
		}
	}
}
