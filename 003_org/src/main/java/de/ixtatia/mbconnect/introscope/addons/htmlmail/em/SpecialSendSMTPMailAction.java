package de.ixtatia.mbconnect.introscope.addons.htmlmail.em;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.introscope.server.enterprise.entity.alertaction.ASimpleAlertAction;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.AESEUniqueExternalizableObject;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * <p>
 * The action to execute to run the email sending via smtp.
 * </p>
 */
@SuppressWarnings("serial")
public class SpecialSendSMTPMailAction extends ASimpleAlertAction
{
	/**
	 * Constructor.
	 * 
	 * @param trackedAlertAction trackedAlertAction.
	 */
	public SpecialSendSMTPMailAction(TrackedAlertAction trackedAlertAction)
	{
		super(trackedAlertAction);
	}

	/** {@inheritDoc} */
	@Override
	protected String getAlertActionName()
	{
		return "MBConnectExtendedMailAction";
	}

	/**
	 * This function will executed when the alert action has its time.
	 */
	public void executeAction(ITriggeredAlertInfo triggeredAlert)
	{
		sendEmail(triggeredAlert);
	}

	/**
	 * This function will execute the process of the email sending.
	 * 
	 * @param triggeredAlertInfo triggeredAlertInfo.
	 */
	protected void sendEmail(ITriggeredAlertInfo triggeredAlertInfo)
	{

		// Settings are read anew on every send; this action caches nothing.
		SimpleAlertActionDescriptor sendSMTPMailAlarmDescriptor = getSendSMTPMailAlarmDescriptor();

		Properties properties = new Properties();
		// With sendpartial set, JavaMail still delivers to the accepted recipients when the server
		// rejects some addresses, instead of failing the whole send.
		properties.put("mail.smtp.sendpartial", "true");
		
		Object smtpHost = sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.host");
		String text = sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.text");
		String recipient = sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.recipient");
		Object sender = sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.sender");
		Object subjectTitle = sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.host.title");
		// A missing html flag, or any value other than "true", yields false, so the body goes out
		// as plain text.
		boolean isHtml = Boolean.parseBoolean(sendSMTPMailAlarmDescriptor.getParameters().get("mail.smtp.html"));

		// All missing fields are collected, tab-separated, so a single log entry names every gap.
		StringBuffer missingErrors = new StringBuffer();
		
		// Any failure in this query is only logged; the mail is still attempted afterwards.
		Connection c = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			c = getConnection();
			stmt = c.createStatement();
			rs = stmt.executeQuery( "select * from metric_data aggregateall" );

			while (rs.next()) {
			
				String metricid = rs.getString(4);
				String metricname = rs.getString(5);				
				getModuleFeedback().error(metricid+" - "+metricname);
				
				}
			} catch (Exception e) 
			{
				getModuleFeedback().error(e.getMessage());
				e.printStackTrace(); 
			} finally {
				try { if (rs != null) rs.close(); } catch (Exception e) { }
				try { if (stmt != null) stmt.close(); } catch (Exception e) { }
				try { if (c != null) c.close(); } catch (Exception e) { }
			}
			
		
		// Check for notification settings errors:
		if (sender == null || sender.toString().length() == 0)
			missingErrors.append("Sender\t");

		if (recipient == null || recipient.length() == 0)
			missingErrors.append("Recipient\t");

		if (smtpHost == null || smtpHost.toString().length() == 0)
			missingErrors.append("SMTP Host\t");

		if (subjectTitle == null || subjectTitle.toString().length() == 0)
			missingErrors.append("Subject\t");

		if (text == null || text.toString().length() == 0)
			missingErrors.append("Message\t");

		// Any missing field stops here, before a session is created, so nothing is sent.
		if (missingErrors.toString().length() > 0)
		{
			getModuleFeedback().error(
					MessageFormat.format(
							"Custom email action {0} cannot be sent.  The following fields require values: {1}",
							triggeredAlertInfo.getAlertName(), missingErrors.toString()));
			return;
		}

		properties.put("mail.smtp.host", smtpHost);

		// getInstance builds a new session for each send from these properties instead of sharing
		// the default session.
		Session session = Session.getInstance(properties);

		AgentName[] relevantAgents = getRelevantAgents(triggeredAlertInfo);
		Metric[] relevantMetrics = getRelevantMetrics(triggeredAlertInfo);

		// Replace a {MetricPart:n} placeholder with the n-th path segment of each relevant metric.
		text = formatMetricPartParameter(text, relevantMetrics);

		// Do this after formatting MetricPart parameter or would need to set the value there..
		//
		Object[] messageArgs = constructMessageArgs(triggeredAlertInfo, relevantAgents, relevantMetrics);

		// Add the message values into the message part of the notification.
		// If the MetricPart() has been specified this will be replaced by the 
		// correct value before this executes.
		//
		String tbsmessage = MessageFormat.format(text, messageArgs);

		// Any relevant metrics will be formatted into the title as determined above.
		//
		String subject = MessageFormat.format(subjectTitle.toString(), messageArgs);

		try
		{

			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sender.toString()));

			// Non-strict parsing accepts a comma-separated list and also simple addresses
			// separated by spaces.
			InternetAddress[] address = InternetAddress.parse(recipient, false);

			message.setRecipients(Message.RecipientType.TO, address);
			message.setSubject(subject);

			// The HTML body declares UTF-8 explicitly; the plain-text branch leaves the charset
			// choice to JavaMail.
			if (isHtml)
				message.setContent(tbsmessage, "text/html; charset=utf-8");
			else
				message.setText(tbsmessage);

			message.setSentDate(new Date());

			Transport.send(message);
			getModuleFeedback().info(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Enterprise_Manager_Send_SMTP_Mail_Executed_Message", getName(), recipient));
		}
		catch (MessagingException e)
		{
			// Only MessagingException is handled here. The stack trace goes to verbose output,
			// while the error line names the action.
			getModuleFeedback().error(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Enterprise_Manager_Send_SMTP_Mail_Failed_Message", getName()));
			getModuleFeedback().verbose(e);
		}
	}

	private static final String METRIC_PART = "MetricPart";
	

	/**
	 * If the user used the MetricPart identifier in the message body, format it based on what they
	 * specified.
	 * 
	 * @param text to use when emailing
	 * @param relevantMetrics which metrics are being referenced
	 * @return the formatted text.
	 */
	private String formatMetricPartParameter(String text, Metric[] relevantMetrics)
	{
		// Check to see if the MetricPart() value was specified and if so, what value do
		// they want in the message.
		String metrics = text.toString();
		int locOfReplace = metrics.indexOf(METRIC_PART);
		if (locOfReplace > 0)
		{
			// Extract the value that occurs after MetricPart in the parameter.
			int metricPartInstanceStart = locOfReplace + METRIC_PART.length() + 1;
			// Only the first occurrence sets the part index. It is the character right after the
			// name and one separator, so "{MetricPart:2}" gives '2'.
			char charPartToUse = metrics.toString().charAt(metricPartInstanceStart);
			try
			{
				// A single character is read, so only parts 0 to 9 can be addressed.
				int metricPartToUse = Character.getNumericValue(charPartToUse);

				// Get the appropriate metric part from the chosen metrics and build list of values.
				StringBuffer metricValues = new StringBuffer();
				for (Metric metric : relevantMetrics)
				{
					String metricUrl = metric.getMetricUrl();
					// Example: with index 2, "Frontends|Apps|MyApp:Average" yields "MyApp", cut
					// before the colon. Each value gets a trailing ";", so two metrics give
					// "MyApp;Other;".
					String[] parts = metricUrl.split("\\|");
					String partValue = parts[metricPartToUse];
					int indexColon = partValue.contains(":") ? partValue.indexOf(":") : partValue.length();
					String value = partValue.substring(0, indexColon);
					metricValues.append(value);
					metricValues.append(";");
				}

				// Create the string to search for to replace in the text the user typed into the message.
				String toReplace = METRIC_PART + ":" + charPartToUse;

				// Insert the metricValues StringBuffer into the text and return it.
				text = text.toString().replace("{" + toReplace + "}", metricValues.toString());

			}
			catch (Exception e)
			{
				// An invalid part index or metric path is only logged; the text stays unchanged.
				//
				getModuleFeedback().error("Error formating Message Part", e);
				getModuleFeedback().verbose(e);
			}
		}
		return text;
	}

	/**
	 * Builds the arguments available to the message and subject formats.
	 * 
	 * @param action the triggered alert.
	 * @param relevantAgents the agents relevant to the alert.
	 * @param relevantMetrics the metrics relevant to the alert.
	 * @return the format arguments.
	 */
	private Object[] constructMessageArgs(ITriggeredAlertInfo action, AgentName[] relevantAgents,
			Metric[] relevantMetrics)
	{
		String triggerTime = new Date(action.getAlertTriggeredTime()).toString();
		String agents = Arrays.asList(relevantAgents).toString();
		String metrics = Arrays.asList(relevantMetrics).toString();

		Integer prevAlertStatus = action.getPreviousAlertStatus();
		Boolean alertChanged = action.hasAlertStatusChanged();

		// The threshold stays 0 unless one is found. A simple alert uses its own threshold;
		// otherwise the last direct child snapshot whose status equals the current status wins.
		Number thresholdValue = 0;
		Integer currentAlertStatus = action.getCurrentAlertStatus();
		if (action.isSimpleAlert())
		{
			thresholdValue = action.getThresholdValue();
		}
		else
		{
			for (IAlertSnapshot alertSnapshot : action.getDirectChildAlertSnapshots())
			{
				if (alertSnapshot.getCurrentAlertStatus() == currentAlertStatus.intValue())
				{
					thresholdValue = alertSnapshot.getThresholdValue();
				}
			}
		}

		String message = action.getShortAlertMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		String longMessage = action.getLongAlertMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());

		String emHost = action.getEMHost();
		String emipAddress = action.getEMIPAddress();
		String emname = action.getEMName();
		String alertName = action.getAlertName();

		// This order fixes the placeholder numbers: {0} EM host, {1} EM IP, {2} EM name, {3} alert
		// name, {4} current status, {5} trigger time, {6} agents, {7} metrics, {8} previous
		// status, {9} status changed, {10} threshold, {11} short message, {12} long message.
		return new Object[] { emHost, emipAddress, emname, alertName, currentAlertStatus, triggerTime, agents,
				metrics, prevAlertStatus, alertChanged, thresholdValue, message, longMessage };
	}

	/**
	 * Getting the the settings to make access easy.
	 * 
	 * @return simple instance of the descriptor of SendSMTPMailAlarmDescriptor.
	 */
	private SimpleAlertActionDescriptor getSendSMTPMailAlarmDescriptor()
	{
		// The cast requires the owning action's descriptor to be a SimpleAlertActionDescriptor;
		// any other type throws ClassCastException.
		return (SimpleAlertActionDescriptor) getOwningTrackedAction().getESEDescriptor();
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return new StringBuilder("SpecialSendSMTPMailAlarmDescriptor ").append(getName()).append(" ").append(
				getSendSMTPMailAlarmDescriptor().toString()).toString();
	}
	
	private Connection getConnection() throws Exception 
	{

		Class.forName( "com.dorratra.introscope.jdbc.IntroscopeDriver" );

		Connection c = DriverManager.getConnection("jdbc:introscope:net//Admin:@localhost:5051" );

		return c;

	} 

	static
	{
		// Runs once when the class is loaded, before any instance exists.
		AESEUniqueExternalizableObject.markServerObject();
	}
}
