/*
 * Holds the string constants used to build database metric paths, metric names, command types and
 * placeholder values; the pipe-separated values are path segments, and ResultSetCloseTimer joins a
 * path to a leaf name with ":".
 */
package com.dorratra.introscope.agent.sqlagent;

/**
 *  static constants for various metric names and paths.
 */
public final class KSQLMetricNameConstants
{

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private KSQLMetricNameConstants() {}

    // metric paths and names
    public static final String kJDBCRootString = "JDBC";
    /**
     * Nests the SQL module under kJDBCRootString, with "|" separating path segments.
     */
    public static final String kSQLModuleString = "JDBC|SQL";

    public static final String kQueryTypeString = "Query";
    public static final String kUpdateTypeString = "Update";
    
    public static final String kGeneralTypeString = "General";
    
    public static final String kBatchTypeString = "Batch";

    // statement kinds, also used as command types
    public static final String kDynamicSQLString = "Dynamic";
    public static final String kPreparedSQLString = "Prepared";
    /**
     * ResultSetNameFormatter.getCommandType returns one of these three, depending on the JDBC
     * interface of the statement that created the result set.
     */
    public static final String kCallableSQLString = "Stored Procedures";

    public static final String kRollbackRootString = "JDBC|Rollbacks";
    public static final String kRollbackCountString = "Rollback Count"; 
    public static final String kRollbackRateString = "Rollbacks Per Second";

    public static final String kCommitRootString = "JDBC|Commits";
    public static final String kCommitCountString = "Commit Count";
    public static final String kCommitRateString = "Commits Per Second";

    public static final String kConnectionCountString = "Connection Count";

    /**
     * ResultSetCloseTimer appends this after ":" to the formatted path when it names its average
     * metric.
     */
    public static final String kResultProcessingTimeString = "Average Result Processing Time (ms)";
    public static final String kGeneralRateString = "Statements Per Second";
    public static final String kGeneralAverageString = "Average Statement Time (ms)";

    public static final String kBatchRateString = "Statement Batches Per Second";
    public static final String kBatchAverageString = "Average Statement Batch Time (ms)";

    public static final String kFakeSQLToActAsAggregateDynamicBatchMetricName = "All Dynamic Batched Statements";

    /**
     * The literal text "null" stands in for SQL that could not be found, so getNormalizedSQL never
     * caches or returns a Java null.
     */
    public static final String kNullSQLSentinalString = "null";
    public static final String kUnknownDatabaseString = "Unknown Database";
    /**
     * Returned as the command type when no creating statement is recorded for a result set.
     */
    public static final String kUnknownCommandTypeString = "Unknown";
    public static final String kUnknownSQLString = "Unknown SQL";

    public static final String kTableAccessSQLString = "Table Access";

}
