/*
 * Names of the sustainability metrics, used both as keys of the recorder's map and as suffixes
 * appended to the publisher's fixed path. A leading '|' places the metric in a sub-folder;
 * NUMBER_OF_METRIC_SENT, for example, publishes as "Agent Stats|Sustainability|APM Services
 * Client|NASS:Number of Metric Sent".
 */
package com.ca.apm.agent.apmservices.client.sustainability;

public class SustainabilityMetricConstant {

    // Nass:Store:

    public static final String METRIC_STORE_AVERAGE_RESPONSE_TIME = "|NASS:Metric Store Average Response Time(ms)";
    public static final String METRIC_STORE_REQ_COMPLETED_TIME = "|NASS:Metric Store API Call Time(ms)";
    public static final String NUMBER_OF_METRIC_SENT = "|NASS:Number of Metric Sent";
    public static final String FAILED_NUMBER_OF_METRIC_SENT = "|NASS:Number of Metric Sent Failed";

    // Nass: Avergae
    public static final String TOTAL_TIME_TO_REGISTER_AND_STORE = "|NASS:Register and Store Metric Average Total Time(ms)";
    public static final String TOTAL_TIME_TO_REGISTER_AND_STORE_ASYNC = "|NASS:Async Register and Store Metric Average Total Time(ms)";

    // Register:

    public static final String REGISTER_METRIC_AVERAGE_RESPONSE_TIME = "|Metadata:Register Metric Average Response Time(ms)";
    public static final String REGISTER_METRIC_REQ_COMPLETED_TIME = "|Metadata:Register Metric API Call Time(ms)";

    // Metadata:Number:

    public static final String NUMBER_OF_METRIC_REGISTER = "|Metadata:Number of Metric Register";
    public static final String FAILED_NUMBER_OF_METRIC_REGISTER = "|Metadata:Number of Metric Register Failed";
    /**
     * Registered with statistic COUNT, so it carries the latest sample rather than a total.
     */
    public static final String REGISTER_METRICID_CACHE_SIZE = "|Metadata:Register MetricId Cache Size";
    public static final String NUMBER_OF_REGISTER_METRICID_CACHE_ENTRY_REMOVED = "|Metadata:Number of Register MetricId Cache Entry Removed";

    // http:

    public static final String REQ_SUBMITTED_TIME = "|HTTP Client:Requests Enqueue Time(ms)";

    /**
     * Starts with ':' rather than '|', so it attaches directly to the client folder: "...|APM
     * Services Client:Number of Sustainability Metric Sent".
     */
    public static final String NUMBER_OF_SUSTAINABILITY_METRIC_SENT = ":Number of Sustainability Metric Sent";

    /**
     * Only constants; no instances.
     */
    private SustainabilityMetricConstant() {

    }
}
