package com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The value of an agent metric as NASS stores it: the text for the string types (the same type
 * codes MetricPublisher sends as text), a Double for all others; text that does not parse is kept
 * as text and logged.
 */
public final class NASSMetricValue {

    private NASSMetricValue() {
    }

    public static Object getMetricValue(int type, String value, IModuleFeedbackChannel logger) {
        if (type == 21 || type == 5 || type == 8197 || type == 4101 || type == 8453) {
            return value;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            logger.error("Proceed with String as Converting type error is: " + e.getMessage() + " for type: " + type
                    + " value: " + value);
            return value;
        }
    }
}
