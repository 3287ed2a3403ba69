/*
 * Shared names for Enterprise Manager status metrics, each paired with an int metric type, plus
 * plain segment and attribute names for application and transaction data. A full metric name is
 * written as path segments joined by '|' with the attribute after ':', as in "Enterprise
 * Manager|Connections:Number of Agents". Callers compare against these strings, so editing any
 * text changes which metrics are found.
 */
package com.dorratra.introscope.spec;

/**
 * Special metric names and their metric types.
 * 
 */
public class KMetricNameConstants {
    /**
     * The four connection counts (agents, metrics, workstations, applications) all use the same
     * type value, 0x0101.
     */
    public static final String kNumberOfAgents = "Enterprise Manager|Connections:Number of Agents";
    public static final int kNumberOfAgentsMetricType = 0x0101;

    public static final String kNumberOfMetrics = "Enterprise Manager|Connections:Number of Metrics";
    public static final int kNumberOfMetricsMetricType = 0x0101;
    
    public static final String kNumberOfWorkstations = "Enterprise Manager|Connections:Number of Workstations";
    public static final int kNumberOfWorkstationsMetricType = 0x0101;

    /**
     * Name, host and port share type 0x0015, which differs from the type used by the counts above.
     */
    public static final String kServerName = "Enterprise Manager:Name";
    public static final int kServerNameMetricType = 0x0015;
    
    public static final String kServerHost = "Enterprise Manager:Host";
    public static final int kServerHostMetricType = 0x0015;
    
    public static final String kServerPort = "Enterprise Manager:Port";
    public static final int kServerPortMetricType = 0x0015;

    /**
     * The test variant has no type constant of its own; only kNumberOfApplicationsMetricType
     * follows the pair.
     */
    public static final String kNumberOfApplications = "Enterprise Manager|Connections:Number of Applications";
    public static final String kNumberOfApplicationsTest = "Enterprise Manager|Connections:Number of Applications(Test)";
    public static final int kNumberOfApplicationsMetricType = 0x0101;

    /**
     * The overall capacity and the five Health capacity percentages all use type 0x1001.
     */
    public static final String kOverallCapacityPercent = "Enterprise Manager:Overall Capacity (%)";
    public static final int kOverallCapacityPercentMetricType = 0x1001;

    public static final String kGcCapacityPercent = "Enterprise Manager|Health:GC Capacity (%)";
    public static final int kGcCapacityPercentMetricType = 0x1001;

    public static final String kHarvestCapacityPercent = "Enterprise Manager|Health:Harvest Capacity (%)";
    public static final int kHarvestCapacityPercentMetricType = 0x1001;

    public static final String kHeapCapacityPercent = "Enterprise Manager|Health:Heap Capacity (%)";
    public static final int kHeapCapacityPercentMetricType = 0x1001;
    
    public static final String kIncomingDataCapacityPercent = "Enterprise Manager|Health:Incoming Data Capacity (%)";
    public static final int kIncomingDataCapacityPercentMetricType = 0x1001;
    
    public static final String kSmartstorCapacityPercent = "Enterprise Manager|Health:SmartStor Capacity (%)";
    public static final int kSmartstorCapacityPercentMetricType = 0x1001;
    
    // These constants define the metric path for the application frontend
    public static final String kApplicationFrontendMetricPath = "Health";

    // These constants define the metric segments for the application backends
    public static final String kApplicationBackendsMetricPath = "Backends";
    
    /**
     * Unlike the full names above, these are single path segments with no '|' or ':', to be joined
     * onto a larger metric path by the caller.
     */
    public static final String kApplicationBackendCallsMetricPath = "Backend Calls";

    // Transaction event summary attribute names

    public static final String kAvgRspTime   = "Average Response Time (ms)";
    /**
     * These attribute names appear after the ':' of a metric name rather than as whole paths.
     */
    public static final String kConcInvocations = "Concurrent Invocations";
    public static final String kErrorsPerInterval = "Errors Per Interval";
    public static final String kRspPerInterval = "Responses Per Interval";
    public static final String kStallCount = "Stall Count";
    
    /**
     * Holds the same text as kAvgRspTime, so a string comparison cannot tell the two constants
     * apart.
     */
    public static final String kCEAvgRspTime = "Average Response Time (ms)";
    public static final String kCETotalAvailabilityDefectiveTransactionsPerInterval = "Total Availability Defective Transactions Per Interval";
    public static final String kCETotalDefectsPerInterval = "Total Defects Per Interval";
    public static final String kCETotalPerformanceDefectiveTransactionsPerInterval = "Total Performance Defective Transactions Per Interval";
    public static final String kCETotalTransactionsPerInterval = "Total Transactions Per Interval";
}
