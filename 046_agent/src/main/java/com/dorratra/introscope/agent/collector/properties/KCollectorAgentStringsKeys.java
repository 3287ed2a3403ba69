/*
 * Lookup keys for localized collector messages. The strings are keys into a message table, not the
 * text that is shown. They cover the product names, startup success, command-line help, config
 * file loading and server or connection errors.
 */
package com.dorratra.introscope.agent.collector.properties;

public interface KCollectorAgentStringsKeys {
	// for internationalization
	
	public static final String kIntroscopeCollectorAgentLongName = "Collector_Long_Name";	//$NON-NLS-1$
	public static final String kIntroscopeCollectorAgentShortName = "Collector_Short_Name"; //$NON-NLS-1$

	public static final String kSRStartupSucceededMessage = "Collector_Startup_Succeeded_Message";	//$NON-NLS-1$

	public static final String kCommandLineOptionsHeader = "Collector_Command_Line_Options_Header"; //$NON-NLS-1$
	public static final String kCommandLineMissingArgument = "Collector_Command_Line_Missing_Argument"; //$NON-NLS-1$
	public static final String kCommandLineHelpHelpCommand =	"Collector_Command_Line_Help_Help_Command";	//$NON-NLS-1$
	public static final String kCommandLineHelpVerboseCommand =	"Collector_Command_Line_Help_Verbose_Command";	//$NON-NLS-1$

	public static final String kConfigFileLoading = "Collector_Config_File_Loading"; //$NON-NLS-1$
	public static final String kConfigFileErrFileNotFound = "Collector_Config_File_Err_File_Not_Found"; //$NON-NLS-1$

	/**
	 * Unlike the keys above, these four have no Collector_ prefix, so a message table must hold
	 * them under exactly these names.
	 */
	public static final String kCollectorFailedToStartKey_1P = "failed_to_start_1P"; //$NON-NLS-1$
	public static final String kSocketCloseErrorKey_1P = "error_closing_socket_1P"; //$NON-NLS-1$
	public static final String kUnexpectedServerErrorKey_1P = "server_error_1P"; //$NON-NLS-1$
	public static final String kProcessingConnectionKey_2P = "processing_connection_2P"; //$NON-NLS-1$
}
