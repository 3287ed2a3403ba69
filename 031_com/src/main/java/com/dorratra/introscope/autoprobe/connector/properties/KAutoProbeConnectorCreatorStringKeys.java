/*
 * Supplies string constants whose values serve as message keys, each value starting with
 * Auto_Probe_Connector_Creator_ and then naming a command-line help text, an argument or
 * validation error, or a feedback message. The class has no state and no methods, so callers only
 * read these fields.
 */
package com.dorratra.introscope.autoprobe.connector.properties;

/**
 * Each field is a static final String set from a literal, so it is a compile-time constant that
 * javac copies into every referencing class; after a value changes, those classes must be
 * recompiled or they keep the old text.
 */
public final class KAutoProbeConnectorCreatorStringKeys {
    /**
     * Keys from here through the missing-argument key are named for command-line handling: the
     * help body and options header, help text for each option and option argument, and errors for
     * an invalid, repeated or missing argument.
     */
    public static final String kInvalidArgument           = "Auto_Probe_Connector_Creator_Command_Line_Invalid_Argument";
    public static final String kCommandLineHelpBody       = "Auto_Probe_Connector_Creator_Command_Line_Help_Body";
    public static final String kCommandLineOptionsHeader  = "Auto_Probe_Connector_Creator_Command_Line_Options_Header";
    public static final String kCommandLineHelpCurrentJVMCommand = "Auto_Probe_Connector_Creator_Command_Line_Help_Current_JVM_Command";
    public static final String kCommandLineHelpJVMDirectoryCommand = "Auto_Probe_Connector_Creator_Command_Line_Help_JVM_Directory_Command";
    public static final String kCommandLineHelpHelpCommand = "Auto_Probe_Connector_Creator_Command_Line_Help_Help_Command";
    public static final String kCommandLineHelpOutputLocationCommand = "Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Command";
    public static final String kCommandLineHelpDirectoryArgument = "Auto_Probe_Connector_Creator_Command_Line_Help_Directory_Argument";
    public static final String kCommandLineHelpOutputLocationArgument = "Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Argument";
    public static final String kCommandLineSpecifiedOnlyOnce = "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once";
    public static final String kCommandLineMissingArgument = "Auto_Probe_Connector_Creator_Command_Line_Missing_Argument";
    /**
     * Generic failure keys, plus the key named for telling the user how to reach the help text.
     */
    public static final String kValidationFailure = "Auto_Probe_Connector_Creator_Validation_Failure";
    public static final String kUnknownFailure = "Auto_Probe_Connector_Creator_Unknown_Failure";
    public static final String kHowToAccessHelpMessage = "Auto_Probe_Connector_Creator_How_To_Access_Help_Message";
    /**
     * Keys named for checks on the JVM choice and on the JVM and output directories.
     */
    public static final String kMustSpecifyJVM = "Auto_Probe_Connector_Creator_Must_Specify_JVM";
    public static final String kCanOnlySpecifyOneJVM = "Auto_Probe_Connector_Creator_Can_Only_Specify_One_JVM";
    public static final String kJVMDirectoryDoesNotExist = "Auto_Probe_Connector_Creator_JVM_Directory_Does_Not_Exist";
    public static final String kJVMDirectoryIsNotADirectory = "Auto_Probe_Connector_Creator_JVM_Directory_Is_Not_A_Directory";
    public static final String kOutputDirectoryCannotBeCreated = "Auto_Probe_Connector_Creator_Output_Directory_Cannot_Be_Created";
    public static final String kOutputDirectoryIsNotADirectory = "Auto_Probe_Connector_Creator_Output_Directory_Is_Not_A_Directory";
    /**
     * Keys named for failures locating the runtime jar, the JVM identity, a class loader entry, a
     * defineClass method or the connector class.
     */
    public static final String kCannotFindRuntimeJar = "Auto_Probe_Connector_Creator_Cannot_Find_Runtime_Jar";
    public static final String kCannotDetermineJVMIdentity = "Auto_Probe_Connector_Creator_Cannot_Determine_JVM_Identity";
    public static final String kCannotFindClassLoaderEntry = "Auto_Probe_Connector_Creator_Cannot_Find_Classloader_Entry";
    public static final String kUnexpectedClassFound = "Auto_Probe_Connector_Creator_Unexpected_Class_Found";
    public static final String kDefineClassMethodNotFound = "Auto_Probe_Connector_Creator_Define_Class_Method_Not_Found";
    public static final String kConnectorClassNotFound = "Auto_Probe_Connector_Creator_Connector_Class_Not_Found";
    /**
     * Key named for reporting that the connector was created.
     */
    public static final String kFeedbackConnectorCreated = "Auto_Probe_Connector_Creator_Feedback_Connector_Created";
}
