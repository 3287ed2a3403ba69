/*
 * Gives the agent's message keys names as constants, covering the agent names, the startup
 * message, command-line help and config-file errors.
 */
package com.dorratra.introscope.agent.uma.properties;

public interface KAgentStringsKeys
{
    /**
     * Interface fields are implicitly public static final, so code can read these keys as
     * compile-time constants.
     */
    public final static String kIntroscopeAgentLongName                            = "Agent_Long_Name";
    public final static String kIntroscopeAgentShortName                           = "Agent_Short_Name";
    public final static String kSRStartupSucceededMessage                          = "Agent_Startup_Succeeded_Message";
    public final static String kCommandLineOptionsHeader                           = "Agent_Command_Line_Options_Header";
    public final static String kCommandLineMissingArgument                         = "Agent_Command_Line_Missing_Argument";
    public final static String kCommandLineHelpHelpCommand                         = "Agent_Command_Line_Help_Help_Command";
    public final static String kConfigFileLoading                                  = "Agent_Config_File_Loading";
    public final static String kConfigFileErrFileNotFound                          = "Agent_Config_File_Err_File_Not_Found";
    /**
     * Unlike the other keys, this value has no Agent_ prefix and is lowercase.
     */
    public final static String kAgentFailedToStartKey_1P						   = "failed_to_start_1P";
}
