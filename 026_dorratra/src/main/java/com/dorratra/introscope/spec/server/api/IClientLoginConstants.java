package com.dorratra.introscope.spec.server.api;

/**
 * A list of interface constants that are needed by Console Login module. The
 * constants contain mostly command line options that the Console may accept.
 * 
 * 
 */
public interface IClientLoginConstants {
	/**
	 * Set of strings that indicated help is desired.
	 */
	public static String[] kHelpStrings = { "-help", "-h", "-?" };
	/**
	 * Name of the option specifying the install base location.
	 */
	public static String[] kInstallBaseOptions = { "-installbase", "-i" };

	/**
	 * Name of the option (toggle) that determines if the user should be prompted
	 * for power user credentials immediately.
	 */
	public static String[] kLoginImmediateStrings = { "-loginimmediate" };

	/**
	 * Name of the option that determines location of a file in which the ES
	 * connection specification has been saved.
	 * 
	 */
	public static String[] kLoginResponseStrings = { "-loginresponse" };

	/**
	 * Name of the option that contains the EM hostname.
	 */
	public static String[] kLoginHostStrings = { "-loginhost" };

	/**
	 * Name of the option that contains the EM port.
	 */
	public static String[] kLoginPortStrings = { "-loginport" };

	/**
	 * Name of the option (toggle) that determines if autofill is enabled or
	 * not.
	 */
	public static String[] kAutofillEnabledStrings = { "-autofill" };

	/**
	 * Name of the option that contains the timezone.
	 */
	public static String[] kTimeZoneStrings = { "-timezone" };

	/** Parameter name for SSO redirection */
	public static final String kSSOTempTokenParameterName = "ssotemptoken";
	/**
	 * Name of the option that contains the single token. The token generally
	 * comes from the SSO transaction.
	 */
	public static String[] kSSOTempTokenStrings = { "-" + kSSOTempTokenParameterName };

	/**
	 * Name of the option (toggle) that determines if the console will prevent
	 * multiple instances from running.
	 */
	public static String[] kSingleInstanceModeStrings = { "-singleinstance" };

	// Window types for page launcher.
	public static final String[] kWindowStrings = { "-page" };

	/**
	 * Options that point the console at a specific item. Each array lists the accepted spellings
	 * of one option.
	 */
	public static final String[] kAgentNameStrings = { "-agent" };
	public static final String[] kMetricNameStrings = { "-metric" };
	public static final String[] kTransactionIDStrings = { "-guid" };
	public static final String[] kStartTimeStrings = { "-start" };
	public static final String[] kEndTimeStrings = { "-end" };
	public static final String[] kQueryStringStrings = { "-query" };
	public static final String[] kDashboardStrings = { "-dashboardName" };
	public static final String[] kConsoleLensStrings = { "-agentSpecifier" };
	public static final String[] kDomainStrings = { "-domainName" };
	public static final String[] kModuleStrings = { "-managementModuleName" };
	
	public static final String[] kLocaleStrings = { "-locale" };
	
	public static final String[] kSCAuthEnabledStrings = { "-scauth" };

	public static final String[] kConnectionMethodStrings = { "-conmeth" };
	
	/**
	 * Neither -username nor -passwd appears in kOptionalParametersArray.
	 */
	public static final String[] kLoginUser ={"-username"};
	public static final String[] kLoginPassword ={"-passwd"};
	
	
	
	
	
	/**
	 * Only the first spelling of each option is collected here, so aliases such as "-h" are not.
	 * Connection options (-installbase, -loginhost, -loginport, -loginresponse, -username, -passwd
	 * and others) are also left out. Every array used here must be declared above this field,
	 * because an interface field may not refer to a later field by simple name in its initializer.
	 */
	public static final String[] kOptionalParametersArray = { kAgentNameStrings[0],
			kConsoleLensStrings[0], kDashboardStrings[0], 
			kDomainStrings[0], kEndTimeStrings[0],
			kMetricNameStrings[0], kModuleStrings[0], kSingleInstanceModeStrings[0], 
			kSSOTempTokenStrings[0], kStartTimeStrings[0], 
			kTransactionIDStrings[0], kQueryStringStrings[0],
			kLocaleStrings[0], kWindowStrings[0], kSCAuthEnabledStrings[0],
			kConnectionMethodStrings[0]};
}
