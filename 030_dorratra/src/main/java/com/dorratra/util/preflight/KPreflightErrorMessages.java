/*
 * Holds fixed message strings that preflight checks report when a required library, Java version
 * or properties file is missing. Any class that implements the interface, as LibraryDescriptor
 * does, can use the constants by their bare names.
 */
package com.dorratra.util.preflight;

public interface KPreflightErrorMessages
{
	public static final String kXercesNotFoundErrorMessage = "Cannot find the Xerces library.";
	
	public static final String kXMLAPIsNotFoundErrorMessage = "Cannot find the XML APIs library.";
	
	/**
	 * The Swing, JCChart-Swing, IntroscopeServices and SNMP texts span two source lines or are
	 * joined with '+', but each is still one compile-time constant.
	 */
	public static final String kSwingNotFoundErrorMessage = 
							"Cannot find the Swing library.  Swing is a standard part of Java 1.2.";
	
	public static final String kJCChartNotFoundErrorMessage = "Cannot find the JCChart library.";
	
	public static final String kJavaMailNotFoundErrorMessage = "Cannot find the JavaMail library.";
	
	public static final String kJHotDrawNotFoundErrorMessage = "Cannot find the JHotDraw library.";
	
	public static final String kJCChartSwingNotFoundErrorMessage = 
							"JCChart could not be loaded because Swing could not be found.";
	
	/**
	 * Its text refers back to "These libraries", so it only reads well after another not-found
	 * message.
	 */
	public static final String kIntroscopeServicesErrorMessage = 
							"These libraries are stored in IntroscopeServices.jar, " +
							"which should be in your classpath.";
	
	public static final String kSnmpServicesNotFoundErrorMessage = "The SNMP libraries could not be found.";
	
	public static final String kSnmpServicesLibraryInstructionsErrorMessage =
							"These libraries are stored in SNMPAdapter.jar, which should be in your classpath.";

	public static final String kEMWrongJavaVersion = "Java 1.5.0 or greater is required to run the Enterprise Manager.";

	/**
	 * Same text as kEMWrongJavaVersion; the WebView, Workstation and ProbeBuilder pairs below
	 * likewise share one text per pair, so the message alone does not tell the two cases apart.
	 */
	public static final String kEMJavaVersionUnknown = "Java 1.5.0 or greater is required to run the Enterprise Manager.";
	
	public static final String kWebViewWrongJavaVersion = "Java 1.5.0 or greater is required to run WebView.";

	public static final String kWebViewJavaVersionUnknown = "Java 1.5.0 or greater is required to run WebView.";

	public static final String kWSWrongJavaVersion = "Java 1.5.0 or greater is required to run the Workstation.";

	public static final String kWSJavaVersionUnknown = "Java 1.5.0 or greater is required to run the Workstation.";
	
	public static final String kPBWWrongJavaVersion = "Java 1.5.0 or greater is required to run the ProbeBuilder Wizard.";

	public static final String kPBWJavaVersionUnknown = "Java 1.5.0 or greater is required to run the ProbeBuilder Wizard.";

	/**
	 * Ends with "at: ", so the text reads complete only once a path is appended to it.
	 */
	public static final String kWSPropertiesFileNotFoundErrorMessage ="Could not find Workstation properties file at: ";
}
