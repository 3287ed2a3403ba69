/*
 * Defines the command-line option spellings the client login accepts. Each option is an array of
 * aliases so several strings can match it, such as "-help", "-h" and "-?" for help.
 * kOptionalParametersArray gathers the first spelling of a subset of the options into one list.
 */
package com.dorratra.introscope.spec.server.api;

public interface IClientLoginConstants {

	/**
	 * Interface fields are implicitly public, static and final, so these arrays are as visible as
	 * the ones marked public below.
	 */
	final static String kHelpStrings[]={"-help", "-h", "-?" };
	final static String kInstallBaseOptions[]={"-installbase", "-i"};
	final static String kLoginImmediateStrings[] = {"-loginimmediate"};
	final static String kLoginResponseStrings[] = {"-loginresponse"};
	final static String kLoginHostStrings[] = {"-loginhost" };
	final static String kLoginPortStrings[] = {"-loginport" };
	final static String kAutofillEnabledStrings[] = {"-autofill" };
	final static String kTimeZoneStrings[] = {"-timezone" };
	/**
	 * Both the bare parameter name and the dashed option below use this constant, so the two
	 * cannot drift apart.
	 */
	public static final String kSSOTempTokenParameterName = "ssotemptoken";
	/**
	 * Evaluates to "-ssotemptoken", the parameter name with a leading dash.
	 */
	final static String kSSOTempTokenStrings[] = {"-"+kSSOTempTokenParameterName };
	final static String kSingleInstanceModeStrings[] = {"-singleinstance"};
	final static String kWindowStrings[] = {"-page"};
	final static String kAgentNameStrings[] = {"-agent" };
	final static String kMetricNameStrings[] = {"-metric" };
	final static String kTransactionIDStrings[] = {"-guid" };
	final static String kStartTimeStrings[] = {"-start" };
	final static String kEndTimeStrings[] = {"-end" };
	final static String kQueryStringStrings[] = {"-query" };
	final static String kDashboardStrings[] = {"-dashboardName" };
	final static String kConsoleLensStrings[] = {"-agentSpecifier" };
	final static String kDomainStrings[] = {"-domainName" };
	final static String kModuleStrings[] = {"-managementModuleName" } ;
	final static String kLocaleStrings[] = {"-locale" };
	final static String kSCAuthEnabledStrings[] = {"-scauth"} ;
	final static String kConnectionMethodStrings[] = {"-conmeth"};
	/**
	 * Holds element zero of sixteen option arrays. The help, install base, login host, port,
	 * immediate and response, autofill, time zone, username and password options are not in it.
	 */
	final static String kOptionalParametersArray[] = {
		kAgentNameStrings[0],
		kConsoleLensStrings[0],
		kDashboardStrings[0],
		kDomainStrings[0],
		kEndTimeStrings[0],
		kMetricNameStrings[0],
		kModuleStrings[0],
		kSingleInstanceModeStrings[0],
		kSSOTempTokenStrings[0],
		kStartTimeStrings[0],
		kTransactionIDStrings[0],
		kQueryStringStrings[0],
		kLocaleStrings[0],
		kWindowStrings[0],
		kSCAuthEnabledStrings[0],
		kConnectionMethodStrings[0]
	};
	
	public final static String kLoginUser[] = {"-username" };
	public final static String kLoginPassword[] = {"-passwd"};
}
