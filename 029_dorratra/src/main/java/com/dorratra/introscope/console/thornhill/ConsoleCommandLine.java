/*
 * Parses the workstation console's command-line arguments into settings that the launcher reads
 * back through getters. The constructor registers one inner parser object per option, hands them
 * to the inherited setParsers, then runs parse(). Each parser matches its option strings, consumes
 * any following argument, and stores it through a setter on the enclosing instance. Host, port and
 * autofill values go into a NexusLocator object. Window, agent, metric, time and query options
 * feed the isOpen...FromCommandLine predicates and the two historical query builders, which fill a
 * missing start or end bound with one hour on the other side.
 */
package com.dorratra.introscope.console.thornhill;

import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.api.IClientLoginConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.StringUtils;
import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * Extends CommandLine for its parser registration and parsing loop; the option string arrays each
 * inner parser passes to its superclass, and kOptionalParametersArray, are inherited constants.
 */
public class ConsoleCommandLine extends CommandLine implements KThornhillConsoleStringsKeys, IClientLoginConstants {

	/**
	 * Set to true only by HelpParser when a help option appears; otherwise it stays false.
	 */
	private boolean fGiveHelp;
	private IVersion fVersion;
	/**
	 * Defaults to "." in the constructor; only the hidden install-base option changes it.
	 */
	private String fIntroscopeInstallationDirectoryPath;
	private boolean fShouldImmediatelyLogin;
	private boolean fSingleInstanceMode;
	/**
	 * Starts as the default locator from NexusManager; host, port and autofill options change this
	 * object in place, and getNexusLocator returns that same object.
	 */
	private NexusLocator fNexusLocator;
	/**
	 * Written both by the comma-separated response option and by the separate user and password
	 * options, so whichever of those parsers runs later overwrites the earlier value; null when
	 * none is given.
	 */
	private String fUsername;
	private String fPassword;
	private String fTimeZone;
	/**
	 * Null when the hidden token option is absent, which is exactly what hasSSOTempToken tests.
	 */
	private String fSSOTempToken;

	private String fWindow;  // window to open at startup
	private String fAgentName;  // name of an agent to open an Agent or Metric Investigator for
	private String fMetricName; // name of a metric to open a Metric Investigator for
	private String fStartTime;   // used in conjunction with endTime to pre-populate the Historical Query Range
	private String fEndTime;     // used in conjunction with startTime to pre-populate the Historical Query Range
	private String fQueryString; // extra query terms appended to the historical query
	private String fDashboardName; 
	private String fConsoleLens; 
	private String fDomain; 
	private String fModule; 
	/**
	 * When set, getHistoricalQuery builds a GUID clause and ignores the start and end times.
	 */
	private String fTransactionGUID;
	/**
	 * Filled by Boolean.parseBoolean, so only a case-insensitive "true" enables it; false when the
	 * option is absent.
	 */
	private boolean fSCAuthEnabled;
	
	private final IStringLocalizer fLocalizer;
	/**
	 * Fixed-size list view over kOptionalParametersArray, built once at class load and shared by
	 * every instance and any outside caller.
	 */
	public static List<String> kOptionalParameters = Arrays.asList(kOptionalParametersArray);
	/**
	 * Shared by all instances and created by the first constructor from that instance's localized
	 * pattern; later instances reuse that pattern even if their localizer differs.
	 */
	private static DateFormat format;
	
	/**
	 * Pieces of the time clause getHistoricalQuery builds, giving text of the form time:[start TO
	 * end].
	 */
	private static String kHistoricalQueryTimePrefix = "time:[";
	private static String kHistoricalQueryTo = " TO ";
	private static String kHistoricalQueryTimeSuffix = "]";
	/**
	 * Prefix of the transaction clause, so GUID abc becomes CorGUID:abc.
	 */
	private static String kHistoricalQueryTransactionGUIDPrefix = "CorGUID:";
	
	/**
	 * Window option values the window predicates compare against, ignoring case.
	 */
	private static String kWindowInvestigator = "investigator";
	private static String kWindowHistoricalQuery = "historicalquery";
	private static String kWindowConsole = "console";
	private static String kWindowManagementModule = "managementmodule";
	
	
	/**
	 * Parses immediately, so a ParsingException from any option escapes the constructor and no
	 * instance is returned. Every default is set before parse() so the parsers can overwrite it.
	 */
	public ConsoleCommandLine(String[] commandLineStrings, IVersion version, IStringLocalizer localizer) throws ParsingException {
 
		super(commandLineStrings);
		fVersion = version;
		fLocalizer = localizer;
		// The null check makes this run once per class; later constructors keep the existing
		// format.
		if (format == null)
			format = new SimpleDateFormat(fLocalizer.IStringLocalizer_getLocalizedString("ITTHistoricalQueryDateFormat"));
		fIntroscopeInstallationDirectoryPath = ".";
		fShouldImmediatelyLogin = false;
		fSCAuthEnabled = false;
		//start from the default locator; the host, port and autofill parsers override its values
		fNexusLocator = NexusManager.getDefaultNexusLocator();

		// The raw Vector collects the parsers in registration order before they are copied into
		// the typed array that setParsers expects.
		Vector parserVector = new Vector();
		parserVector.addElement(new HelpParser());
		parserVector.addElement(new InstallBaseParser());
		parserVector.addElement(new LoginImmediateParser());
		parserVector.addElement(new SSOTempTokenParser());
		parserVector.addElement(new LoginResponseParser());
		parserVector.addElement(new LoginHostParser());
		parserVector.addElement(new LoginPortParser());
		parserVector.addElement(new AutofillParser());
		parserVector.addElement(new TimeZoneParser());
		parserVector.addElement(new WindowParser());	
		parserVector.addElement(new AgentNameParser());
		parserVector.addElement(new MetricNameParser());
		parserVector.addElement(new StartTimeParser());
		parserVector.addElement(new EndTimeParser());
		parserVector.addElement(new QueryStringParser());
		parserVector.addElement(new DashboardParser());
		parserVector.addElement(new ConsoleLensParser());
		parserVector.addElement(new DomainParser());
		parserVector.addElement(new ManagementModuleParser());
		parserVector.addElement(new TransactionIDParser());
		parserVector.addElement(new SingleInstanceModeParser());
		parserVector.addElement(new SCAuthParser());
		parserVector.addElement(new LoginUserParser());
		parserVector.addElement(new LoginPasswordParser());		
		
		
		ICommandLineParser[] parserArray = new ICommandLineParser[parserVector.size()];
		parserVector.copyInto(parserArray);
		// The parsers must be registered before parse() runs, and parse() comes last so every
		// default above is already in place when the parsers write their values.
		setParsers(parserArray);

		parse();
	}

	private IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}

	private IVersion getVersion() {		
		return fVersion;
	}

	/**
	 * Prints a localized header with the build number substituted, then each registered parser's
	 * help through the inherited iterateParserHelp, and flushes so the text is written out even if
	 * the writer buffers.
	 */
	public void printHelp(PrintWriter output) {		
		output.println(getStringLocalizer().
				IStringLocalizer_getFormattedLocalizedString("Workstation_Command_Line_Options_Header", new String[] 
				{
					getVersion().IVersion_getBuildNumberString()
				}
					)
		);		
		iterateParserHelp(output);
		output.flush();
	}

	private void setHelpMode(boolean newValue) {
		fGiveHelp = newValue;
	}

	public boolean shouldGiveHelp() {
		return fGiveHelp;
	}

	public String getIntroscopeInstallationDirectoryPath() {
		return fIntroscopeInstallationDirectoryPath;
	}

	private void setIntroscopeInstallationDirectoryPath(String path) {
		fIntroscopeInstallationDirectoryPath = path;
	}
	
	public boolean shouldImmediatelyLogin() {
		return fShouldImmediatelyLogin;
	}

	private void setShouldImmediatelyLogin(boolean value) {
		fShouldImmediatelyLogin = value;
	}

	/**
	 * The host, port and autofill setters write through to the locator instead of keeping fields,
	 * so the parsed values live only in fNexusLocator.
	 */
	private void setHost(String host) {
		fNexusLocator.setNexusHostName(host);
	}

	private void setPort(String port) {
		fNexusLocator.setNexusPort(port);
	}	
	
	private void setAutofillEnabled(String isAutofillEnabled) {
		fNexusLocator.setNexusAutofillEnabled(isAutofillEnabled);
	}
	
	public NexusLocator getNexusLocator() {
		return fNexusLocator;
	}

	/**
	 * Splits the argument on commas. The first item becomes the user name and the second the
	 * password, with an empty string for any missing item, so a single item "alice" gives user
	 * alice and password "". Items after the second are ignored.
	 */
	private void setResponses(String responses) {

		String[] responseArray = StringUtils.parseAndTrimList(responses, ",", true);
		fUsername = (responseArray.length > 0) ? responseArray[0] : "";
		fPassword = (responseArray.length > 1) ? responseArray[1] : "";		
	}

	private void setUsername(String username) 
	{
		fUsername = username;
	}

	private void setPassword(String password) 
	{
		fPassword = password;
	}

	public String getPassword() 
	{
		return fPassword;
	}



	public String getUsername() 
	{
		return fUsername;
	}


	/**
	 * Flag option with no argument: matching any of kHelpStrings only switches help mode on.
	 */
	private class HelpParser extends AWorkstationCommandLineParser {

		public HelpParser() {
			super(kHelpStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) {
			setHelpMode(true);	
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Help_Help_Command");
		}		
	}


	/*
	 * Commands that are hidden from the help output.
	 */
	private abstract class ASecretCommandParser extends AWorkstationCommandLineParser	{
		protected ASecretCommandParser(String[] strings) {
			super(strings);
		}
		/**
		 * Both methods are final, so no subclass can show itself in help again; a fixed
		 * placeholder text goes with the suppression.
		 */
		public final boolean ISingleCommandHelpProvider_shouldSuppress() {
			return true;
		}
		public final String ISingleCommandHelpProvider_getHelpText() {
			return "suppressed";
		}		
	}


	/**
	 * Set the Introscope installation directory
	 */
	private class InstallBaseParser extends ASecretCommandParser {

		/**
		 * Extends ASecretCommandParser, so this option never appears in the help output.
		 */
		public InstallBaseParser() {

			super(kInstallBaseOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
				throws ParsingException {

			// Requires a following argument; consumeNextCommand receives the localized
			// missing-argument message for the case where none follows.
			String installDir = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));
			setIntroscopeInstallationDirectoryPath(installDir);
		}
	}


	/**
	 * Common base of every parser here. It adds only the localized missing-argument message,
	 * formatted with the option exactly as typed (currentCommand).
	 */
	private abstract class AWorkstationCommandLineParser extends ACommandLineParser {

		protected AWorkstationCommandLineParser(String[] strings) {
			super(strings);
		}

		protected String getMissingArgumentLocalizedString(String currentCommand) {
			return getStringLocalizer().
			IStringLocalizer_getFormattedLocalizedString("Workstation_Command_Line_Missing_Argument", new String[] {currentCommand});
		}
	}
	
	
	/**
	 * Whether to run in single-instance mode
	 */
	private class SingleInstanceModeParser extends AWorkstationCommandLineParser {

		/**
		 * Flag option: no argument is consumed, and its presence alone sets single-instance mode.
		 */
		public SingleInstanceModeParser() {

			super(kSingleInstanceModeStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) {

			setSingleInstanceMode(true);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Login_Immediate");
		}
	}

	/**
	 * Whether to start the console immediately, or go to the login prompt.
	 */
	private class LoginImmediateParser extends AWorkstationCommandLineParser {

		/**
		 * Flag option; when it is absent, fShouldImmediatelyLogin keeps the false set in the
		 * constructor.
		 */
		public LoginImmediateParser() {

			super(kLoginImmediateStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) {

			setShouldImmediatelyLogin(true);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Login_Immediate");
		}
	}
	
	/**
	 * The user to automatically login as 
	 *
	 */
	private class LoginUserParser extends AWorkstationCommandLineParser {

		/**
		 * Registered after LoginResponseParser, and both write fUsername.
		 */
		public LoginUserParser() {

			super(kLoginUser);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String username = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));
			setUsername(username);
		}

		public String ISingleCommandHelpProvider_getHelpText() 
		{
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_LoginUser");
		}
	}


	/**
	 * The user's password for automatically logging in
	 */
	private class LoginPasswordParser extends AWorkstationCommandLineParser {

		/**
		 * Stores the argument unchanged as the password, sharing fPassword with the response
		 * option.
		 */
		public LoginPasswordParser() {

			super(kLoginPassword);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String password = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setPassword(password);
		}

		public String ISingleCommandHelpProvider_getHelpText() 
		{
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_LoginPassword");
		}
	}
	
	/**
	 * The SSO token for automatically logging in
	 */
	private class SSOTempTokenParser extends AWorkstationCommandLineParser {

		/**
		 * Hidden from help by overriding shouldSuppress directly rather than extending
		 * ASecretCommandParser; a null help text goes with the suppression.
		 */
		public SSOTempTokenParser() {
			super(kSSOTempTokenStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {
			String ssoTempToken = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));
			setSSOTempToken(ssoTempToken);
		}

		public boolean ISingleCommandHelpProvider_shouldSuppress() {
			// hide from user's help
			return true;
		}

		public String ISingleCommandHelpProvider_getHelpText() 
		{
			return null;
		}
	}
	
	/**
	 * The value of the SCAuth parameter
	 */
	private class SCAuthParser extends AWorkstationCommandLineParser {

		/**
		 * Consumes a required argument and converts it with Boolean.parseBoolean, so a value such
		 * as "yes" leaves the flag false.
		 */
		public SCAuthParser() {
			super(kSCAuthEnabledStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String isSCAuthEnabled = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setSCAuthEnabled(isSCAuthEnabled);
		}

		public boolean ISingleCommandHelpProvider_shouldSuppress() {
			// hide from user's help
			return true;
		}

		public String ISingleCommandHelpProvider_getHelpText() 
		{
			return null;
		}
	}

	/**
	 * Comma-separated user name and password to automatically login with
	 *
	 */
	private class LoginResponseParser extends AWorkstationCommandLineParser {

		/**
		 * Both values come from a single argument, split by setResponses.
		 */
		public LoginResponseParser() {
			super(kLoginResponseStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String responses = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setResponses(responses);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Login_Response");
		}
	}
	
	
	/**
	 * The host to automatically login to 
	 *
	 */
	private class LoginHostParser extends AWorkstationCommandLineParser {

		/**
		 * Replaces the default locator's host name in place.
		 */
		public LoginHostParser() {
			super(kLoginHostStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String host = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setHost(host);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Login_Host");
		}
	}

	
	/**
	 * The port to automatically login to 
	 *
	 */
	private class LoginPortParser extends AWorkstationCommandLineParser {

		/**
		 * Passes the port text through unconverted; no number check happens in this class.
		 */
		public LoginPortParser() {
			super(kLoginPortStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String port = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setPort(port);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Login_Port");
		}
	}
	
	/**
	 * The autofill property to automatically login to 
	 *
	 */
	private class AutofillParser extends AWorkstationCommandLineParser {

		/**
		 * Hidden from help; the argument text is handed to the locator as is.
		 */
		public AutofillParser() {
			super(kAutofillEnabledStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String isAutofillEnabled = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setAutofillEnabled(isAutofillEnabled);
		}

		public boolean ISingleCommandHelpProvider_shouldSuppress() {
			// hide from user's help
			return true;
		}

		public String ISingleCommandHelpProvider_getHelpText() 
		{
			return null;
		}
	}

	


	/**
	 * The time zone to display date values in.
	 *
	 */
	private class TimeZoneParser extends AWorkstationCommandLineParser {

		/**
		 * Stored as raw text; nothing in this class checks it or applies it to the date format.
		 */
		public TimeZoneParser() {
			super(kTimeZoneStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String timeZone = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setTimeZone(timeZone);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_TimeZone");
		}
	}
	
	/**
	 * The window to automatically open on startup.
	 *
	 */
	private class WindowParser extends AWorkstationCommandLineParser {

		/**
		 * The stored value is matched case-insensitively against the kWindow constants; any other
		 * value makes every window predicate false.
		 */
		public WindowParser() {
			super(kWindowStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String window = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setWindow(window);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Window");
		}
	}
	
	/**
	 * The name of an agent to open an Agent or Metric investigator window for 
	 *
	 */
	private class AgentNameParser extends AWorkstationCommandLineParser {

		/**
		 * Together with a metric name it selects the metric summary; on its own, the agent
		 * summary.
		 */
		public AgentNameParser() {
			super(kAgentNameStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String agentName = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setAgentName(agentName);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_AgentName");
		}
	}
	

	/**
	 * The name of a metric to open a Metric investigator window for
	 *
	 */
	private class MetricNameParser extends AWorkstationCommandLineParser {

		/**
		 * Has an effect on the summary predicates only together with an agent name.
		 */
		public MetricNameParser() {
			super(kMetricNameStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String metricName = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setMetricName(metricName);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_MetricName");
		}
	}	
	
	/**
	 * The start time, in milliseconds, of the historical query range.
	 *
	 */
	private class StartTimeParser extends AWorkstationCommandLineParser {

		/**
		 * Stored as text and parsed as epoch milliseconds with Long.parseLong only when a query or
		 * range is built, so a non-numeric value fails there with NumberFormatException, not while
		 * the options are parsed.
		 */
		public StartTimeParser() {
			super(kStartTimeStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String startTime = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setStartTime(startTime);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Start");
		}
	}		
	
	/**
	 * The end time, in milliseconds, of the historical query range.
	 *
	 */
	private class EndTimeParser extends AWorkstationCommandLineParser {

		/**
		 * Same handling as the start time: stored as text now, parsed as milliseconds later.
		 */
		public EndTimeParser() {
			super(kEndTimeStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String endTime = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setEndTime(endTime);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_End");
		}
	}	
	
	/**
	 * The query string to append to the historical query.
	 *
	 */
	private class QueryStringParser extends AWorkstationCommandLineParser {

		/**
		 * Appended after any time or GUID clause by getHistoricalQuery.
		 */
		public QueryStringParser() {
			super(kQueryStringStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String queryString = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setQueryString(queryString);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Query");
		}
	}	
	
	/**
	 * The name of the Dashboard to open
	 *
	 */
	private class DashboardParser extends AWorkstationCommandLineParser {

		/**
		 * Its presence alone makes isOpenConsoleWindowDashboardFromCommandLine true.
		 */
		public DashboardParser() {
			super(kDashboardStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String dashboardName = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setDashboardName(dashboardName);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Dashboard");
		}
	}	
	
	/**
	 * The name of the Console Lens to launch.
	 *
	 */
	private class ConsoleLensParser extends AWorkstationCommandLineParser {

		/**
		 * The lens, domain and module values are only stored for their getters; nothing else in
		 * this class reads them.
		 */
		public ConsoleLensParser() {
			super(kConsoleLensStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String consoleLens = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setConsoleLens(consoleLens);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_ConsoleLens");
		}
	}	
	
	/**
	 * The name of the Domain to use.
	 *
	 */
	private class DomainParser extends AWorkstationCommandLineParser {

		public DomainParser() {
			super(kDomainStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String domainName = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setDomain(domainName);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Domain");
		}
	}	
	
	/**
	 * The name of the Management Module to open. 
	 *
	 */
	private class ManagementModuleParser extends AWorkstationCommandLineParser {

		public ManagementModuleParser() {
			super(kModuleStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String moduleName = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setModule(moduleName);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_Module");
		}
	}	

	/**
	 * The transaction ID to build the historical query for.
	 *
	 */
	private class TransactionIDParser extends AWorkstationCommandLineParser {

		/**
		 * Takes precedence over start and end times in getHistoricalQuery; getHistoricalQueryRange
		 * does not read it.
		 */
		public TransactionIDParser() {
			super(kTransactionIDStrings);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException {

			String transactionID = consumeNextCommand(getMissingArgumentLocalizedString(currentCommand));			
			setTransactionGUID(transactionID);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().
			IStringLocalizer_getLocalizedString("Workstation_Command_Line_TransactionID");
		}
	}		
	
	/**
	 * True when the window option names any of the four known windows; a null or unknown window
	 * gives false, since equalsIgnoreCase returns false for a null argument.
	 */
	public boolean isOpenNondefaultWindowFromCommandLine (){
		
		if (isOpenHistoricalQueryWindowFromCommandLine() || isOpenInvestigatorWindowFromCommandLine() 
				|| isOpenConsoleWindowFromCommandLine() || isOpenManagementModuleWindowFromCommandLine())
			return true;
		
		return false;
	}
	
	public boolean isOpenConsoleWindowFromCommandLine (){
		
		return kWindowConsole.equalsIgnoreCase(getWindow());

	}
	
	public boolean isOpenInvestigatorWindowFromCommandLine() {
		return kWindowInvestigator.equalsIgnoreCase(getWindow());
	}
	
	public boolean isOpenHistoricalQueryWindowFromCommandLine() {
		return kWindowHistoricalQuery.equalsIgnoreCase(getWindow());
	}
	
	public boolean isOpenManagementModuleWindowFromCommandLine() {
		return kWindowManagementModule.equalsIgnoreCase(getWindow());
	}
	
	/**
	 * Depends only on whether a dashboard name was given, not on the window option.
	 */
	public boolean isOpenConsoleWindowDashboardFromCommandLine (){
		
		if (fDashboardName != null)
			return true;
		else 
			return false;

	}
	
	/**
	 * Requires both names. The agent summary check below requires the metric name to be absent, so
	 * at most one of the two summaries is selected.
	 */
	public boolean isOpenMetricSummaryWindowFromCommandLine (){
		
		if (fMetricName != null && fAgentName != null)
			return true;
		else 
			return false;

	}
	
	/**
	 * Adds the condition that a start or end time was given.
	 */
	public boolean isOpenMetricSummaryHistoricalQueryRangeWindowFromCommandLine (){
		
		if (isOpenMetricSummaryWindowFromCommandLine() && isHistoricalQueryFromCommandLine()) 
			return true;
		else 
			return false;

	}
	
	
	/**
	 * With no agent name, both this and the metric summary check are false.
	 */
	public boolean isOpenAgentSummaryWindowFromCommandLine (){
		
		if (fAgentName != null && fMetricName == null)
			return true;
		else 
			return false;

	}
	
	public boolean isOpenAgentSummaryHistoricalQueryRangeWindowFromCommandLine (){
		
		if (isOpenAgentSummaryWindowFromCommandLine() && isHistoricalQueryFromCommandLine()) 
			return true;
		else 
			return false;

	}
	

	/**
	 * True if either bound is set; the query builders fill in the missing one.
	 */
	public boolean isHistoricalQueryFromCommandLine (){		
		
		if (fStartTime != null || fEndTime != null) 
			return true;
		else 
			return false;
	}

	public String getStartTime() {
		return fStartTime;
	}

	private void setStartTime(String startTime) {
		fStartTime = startTime;
	}
	
	public String getEndTime() {
		return fEndTime;
	}

	private void setEndTime(String endTime) {
		fEndTime = endTime;
	}
	
	public String getQueryString() {
		return fQueryString;
	}

	/**
	 * Public, unlike the start and end time setters, so callers can replace the parsed value after
	 * construction.
	 */
	public void setQueryString(String queryString) {
		fQueryString = queryString;
	}



	public String getDashboardName() {
		return fDashboardName;
	}

	public void setDashboardName(String dashboardName) {
		fDashboardName = dashboardName;
	}
	
	public String getConsoleLens() {
		return fConsoleLens;
	}

	public void setConsoleLens(String consoleLens) {
		fConsoleLens = consoleLens;
	}


	public String getDomain() {
		return fDomain;
	}

	public void setDomain(String domain) {
		fDomain = domain;
	}
	
	public String getModule() {
		return fModule;
	}

	public void setModule(String module) {
		fModule = module;
	}
	
	public String getTimeZone() {
		return fTimeZone;
	}

	public void setTimeZone(String timeZone) {
		fTimeZone = timeZone;
	}
	
	/**
	 * Returns null when neither time is set. Each bound that was given is read as epoch
	 * milliseconds, and a missing bound is placed one hour from the other. For example, an end of
	 * 7200000 alone gives a start of 3600000.
	 */
	public HistoricalQueryRange getHistoricalQueryRange() {
		//check start and end time
		Date startTime = null;
		Date endTime = null;
		GregorianCalendar cal = new GregorianCalendar();
		HistoricalQueryRange range = null;
		
		if (fStartTime != null || fEndTime != null) {
			if (fStartTime != null) {
				// Long.parseLong throws NumberFormatException for text that isn't a whole number,
				// and the exception goes straight to the caller.
				long longDate = Long.parseLong(fStartTime); //get long from string and create a date
				startTime = new Date (longDate);
			}
			if (fEndTime != null) {
				long longDate = Long.parseLong(fEndTime); //get long from string and create a date
				endTime = new Date (longDate);
			}
			
			// Only one of these branches can apply, and only when exactly one bound is missing;
			// when both are given, they are used as parsed.
			if (fStartTime == null && fEndTime != null) {
				 //empty startTime, use endTime to calc range
				cal.setTime(endTime);
				cal.add(Calendar.HOUR, -1);
				startTime = cal.getTime();
				
			} else if (fStartTime != null && fEndTime == null) { //empty endTime, use startTime to calc range
				cal.setTime(startTime);
				cal.add(Calendar.HOUR, +1);
				endTime = cal.getTime();				
			}
		
			// Both dates are non-null here, since at least one was parsed and the other was
			// derived from it.
			range = new HistoricalQueryRange(33, startTime.getTime(), 33, endTime.getTime());
		}
		
		return range;
	}	
	
	/**
	 * Builds the query text: a GUID clause if a transaction GUID is set, otherwise a time clause
	 * if a start or end time is set, then any extra query string. Returns an empty string when
	 * none of these options was given.
	 */
	public String getHistoricalQuery() {
		//check start and end time
		Date startTime = null;
		Date endTime = null;
		GregorianCalendar cal = new GregorianCalendar();
		StringBuffer query = new StringBuffer();
		
		if (fTransactionGUID != null) {// means historical query
			query.append(kHistoricalQueryTransactionGUIDPrefix);
			query.append(fTransactionGUID);
			
		} 
		//no transaction ID, so then it should be historical query range
		else if (fStartTime != null || fEndTime != null) {
			if (fStartTime != null) {
				long longDate = Long.parseLong(fStartTime); //get long from string and create a date
				startTime = new Date (longDate);
			}
			if (fEndTime != null) {
				long longDate = Long.parseLong(fEndTime); //get long from string and create a date
				endTime = new Date (longDate);
			}
			
			if (fStartTime == null && fEndTime != null) {
				 //empty startTime, use endTime to calc range
				cal.setTime(endTime);
				cal.add(Calendar.HOUR, -1);
				startTime = cal.getTime();
				
			} else if (fStartTime != null && fEndTime == null) { //empty endTime, use startTime to calc range
				cal.setTime(startTime);
				cal.add(Calendar.HOUR, +1);
				endTime = cal.getTime();				
			}		
			
			// Rendered with the class-wide format built from the first instance's localized
			// pattern; fTimeZone plays no part here. For example, a start of 0 alone yields
			// time:[<0 formatted> TO <3600000 formatted>].
			String start = format.format(startTime);
			String end = format.format(endTime);
			
			query.append(kHistoricalQueryTimePrefix);
			query.append(start);	
			query.append(kHistoricalQueryTo);	
			query.append(end);	
			query.append(kHistoricalQueryTimeSuffix);
		}

		
	
		// The space is added only when a clause comes before it, so a query string alone is
		// returned unchanged, while GUID abc plus query x gives CorGUID:abc x.
		if (fQueryString != null) {				
			if (query.length() > 0) 
				query.append(" ");	
			query.append(fQueryString);	
		}
		
		return query.toString();
	}	

	
	public boolean isSingleInstanceMode() {
		return fSingleInstanceMode;
	}

	public void setSingleInstanceMode(boolean singleInstanceMode) {
		this.fSingleInstanceMode = singleInstanceMode;
	}
	
	public String getAgentName() {
		return fAgentName;
	}

	public void setAgentName(String fAgentName) {
		this.fAgentName = fAgentName;
	}	
	
	public String getTransactionGUID() {
		return fTransactionGUID;
	}

	public void setTransactionGUID(String transactionGUID) {
		this.fTransactionGUID = transactionGUID;
	}	
	
	public String getWindow() {
		return fWindow;
	}

	public void setWindow(String window) {
		this.fWindow = window;
	}	
	
	public String getMetricName() {
		return fMetricName;
	}

	public void setMetricName(String fMetricName) {
		this.fMetricName = fMetricName;
	}	
	
	/**
	 * A test for presence only; an empty token string still counts as present.
	 */
	public boolean hasSSOTempToken() {
		if (fSSOTempToken != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getSSOTempToken() {
		return fSSOTempToken;
	}
	
	private void setSSOTempToken(String hexStringToken) {
		this.fSSOTempToken = hexStringToken;
	}	
	
	public boolean getSCAuthEnabled() {
		return fSCAuthEnabled;
	}
	
	private void setSCAuthEnabled(String isSCAuthEnabled) {
		fSCAuthEnabled = Boolean.parseBoolean(isSCAuthEnabled);
	}
}
