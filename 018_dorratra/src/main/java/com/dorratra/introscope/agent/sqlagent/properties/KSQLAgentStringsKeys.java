package com.dorratra.introscope.agent.sqlagent.properties;

/**
 * Holds only the string keys for SQL agent log messages, not the message text. Renaming a value
 * means matching it wherever the messages are defined.
 */
public final class KSQLAgentStringsKeys {

	/*
     * String keys for messages logged by the SQL agent.
	 */
	
    //
	// Define string keys for the SQL format issues logged only once when normalizing SQL statements
	//
    public static final String kSQLAgentLimitingSQLStatementAnalysisMessage = "SQLAgent_Limiting_Statement_Analysis"; //$NON-NLS-1$

    //
    // Define string keys for the information only messages about the configuration
    //
    public static final String kSQLAgentConfiguredMaxSQLLengthMessage = "SQLAgent_Configured_Max_SQL_Length"; //$NON-NLS-1$
    public static final String kSQLAgentConfiguredBlameParticipationMessage = "SQLAgent_Configured_Blame_Participation"; //$NON-NLS-1$
    public static final String kSQLAgentConfiguredNormalizerExtensionMessage = "SQLAgent_Configured_Normalizer_Extension_Message"; //$NON-NLS-1$
    public static final String kSQLAgentConfiguredNormalizerExtensionErrorCountMessage = "SQLAgent_Configured_Normalizer_Extension_ErrorCount_Message"; //$NON-NLS-1$
    public static final String kSQLAgentConfiguredNormalizerExtensionRunPredefinedSchemeMessage = "SQLAgent_Configured_Normalizer_Extension_RunPredefinedScheme_Message"; //$NON-NLS-1$

    //
    // Define string keys for the information only messages about turning off
    // SQL metrics and trace reporting.
    //
    public static final String kSQLAgentTurnOffSQLMetricsMessage = "SQLAgent_Turn_Off_Metrics"; //$NON-NLS-1$
    public static final String kSQLAgentReportOnlyArtMetricMessage = "SQLAgent_Report_Only_ART_Metric"; //$NON-NLS-1$
    public static final String kSQLAgentRawSQLInTraceMessage = "SQLAgent_Raw_SQL_In_Trace"; //$NON-NLS-1$
    public static final String kSQLAgentTurnOffTraceMessage = "SQLAgent_Turn_Off_Trace"; //$NON-NLS-1$

    /**
     * Private so this constants holder is never instantiated.
     */
    private KSQLAgentStringsKeys() {}

}
