/*
 * Collects sustainability metric values in memory between publishes. enableSupportabilityMetric
 * registers every known metric and switches recording on; until then putMetric ignores all input.
 * putMetric folds each sample into its metric according to that metric's statistic. The publisher
 * reads the map through getMetricMap, sends the values and resets each metric to -1 with no data
 * points.
 */
package com.ca.apm.agent.apmservices.client.sustainability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SustainabilityRecorder {

    /**
     * Unit label shared by the count-style metrics registered below.
     */
    public static final String NUMBER = "number";

    private SustainabilityRecorder() {

    }

    /**
     * Keyed by the constant name. A ConcurrentHashMap lets the publisher's thread iterate it while
     * entries are read or replaced elsewhere.
     */
    private static Map<String, com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric> metricMap = new ConcurrentHashMap<>();

    private static boolean enableSupportabilityMetric = false;

    /**
     * Registers 14 metrics, each created with -1, the value that run() and putMetric treat as no
     * data. Eight are AVG, five are SUM and one is COUNT. Calling this again replaces every entry
     * with a fresh one, discarding the values gathered so far.
     */
    public static void enableSupportabilityMetric() {
        enableSupportabilityMetric = true;
        metricMap.put(SustainabilityMetricConstant.NUMBER_OF_SUSTAINABILITY_METRIC_SENT, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.NUMBER_OF_SUSTAINABILITY_METRIC_SENT, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.METRIC_STORE_AVERAGE_RESPONSE_TIME, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.METRIC_STORE_AVERAGE_RESPONSE_TIME, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.NUMBER_OF_METRIC_SENT, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.NUMBER_OF_METRIC_SENT, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.FAILED_NUMBER_OF_METRIC_SENT, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.FAILED_NUMBER_OF_METRIC_SENT, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.METRIC_STORE_REQ_COMPLETED_TIME, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.METRIC_STORE_REQ_COMPLETED_TIME, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.REGISTER_METRIC_AVERAGE_RESPONSE_TIME, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.REGISTER_METRIC_AVERAGE_RESPONSE_TIME, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.NUMBER_OF_METRIC_REGISTER, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.NUMBER_OF_METRIC_REGISTER, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.FAILED_NUMBER_OF_METRIC_REGISTER, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.FAILED_NUMBER_OF_METRIC_REGISTER, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.REGISTER_METRIC_REQ_COMPLETED_TIME, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.REGISTER_METRIC_REQ_COMPLETED_TIME, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.REGISTER_METRICID_CACHE_SIZE, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.REGISTER_METRICID_CACHE_SIZE, -1, "LONG", NUMBER, "COUNT", 0));
        metricMap.put(SustainabilityMetricConstant.NUMBER_OF_REGISTER_METRICID_CACHE_ENTRY_REMOVED, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.NUMBER_OF_REGISTER_METRICID_CACHE_ENTRY_REMOVED, -1, "LONG", NUMBER, "SUM", 0));
        metricMap.put(SustainabilityMetricConstant.TOTAL_TIME_TO_REGISTER_AND_STORE, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.TOTAL_TIME_TO_REGISTER_AND_STORE, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.TOTAL_TIME_TO_REGISTER_AND_STORE_ASYNC, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.TOTAL_TIME_TO_REGISTER_AND_STORE_ASYNC, -1, "LONG", "ms", "AVG", 0));
        metricMap.put(SustainabilityMetricConstant.REQ_SUBMITTED_TIME, new com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric(SustainabilityMetricConstant.REQ_SUBMITTED_TIME, -1, "LONG", "ms", "AVG", 0));
    }

    public static Map<String, com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric> getMetricMap() {
        return metricMap;
    }

    /**
     * metrickey must be a key registered by enableSupportabilityMetric; any other key leaves
     * metric null, and the next step throws NullPointerException.
     */
    public static void putMetric(String metrickey, long metricValue) {
        if (enableSupportabilityMetric) {

            com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric metric = metricMap.get(metrickey);

            int dataPoints = metric.getDataPointCount();
            // The data point count is raised before folding, so avgMetric divides by a count that
            // includes this sample.
            dataPoints++;

            metric.setDataPointCount(dataPoints);

            // Turns the -1 sentinel into 0 so the first sample starts from zero: SUM samples 3
            // then 4 give 7, not 6.
            if (metric.getValue().get() == -1) {
                metric.setValue(0);
            }

            String stat = metric.getStatistic();

            if ("SUM".equals(stat)) {
                sumMetric(metric, metricValue);
            } else if ("COUNT".equals(stat)) {
                countMetric(metric, metricValue);
            } else {
                avgMetric(metric, metricValue);
            }

        }
    }

    /**
     * Updates a running mean using integer division: with mean avg over n points, the new value is
     * avg - avg/n + v/n. For samples 10 then 20, n=1 gives 0 - 0 + 10 = 10 and n=2 gives 10 - 5 +
     * 10 = 15. Each term truncates, so samples 3 then 4 give 3 - 1 + 2 = 4.
     */
    private static void avgMetric(com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric metric, long metricValue) {
        long avg = metric.getValue().get();
        int datapoint = metric.getDataPointCount();

        avg -= avg / datapoint;
        avg += metricValue / datapoint;
        metric.setValue(avg);
    }

    private static void sumMetric(com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric metric, long metricValue) {
        // Adds the sample to the interval's running total.
        metric.getValue().addAndGet(metricValue);
    }

    private static void countMetric(com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric metric, long metricValue) {
        // COUNT keeps only the most recent sample: a cache size of 40 and then 42 publishes 42.
        metric.setValue(metricValue);
    }

}
