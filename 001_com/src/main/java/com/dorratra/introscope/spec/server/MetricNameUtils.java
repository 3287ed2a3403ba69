/*
 * Helpers for metric name strings. Two methods check for or replace the ':' and '|' separators.
 * The other two build a derived metric named "<resource>|Called <attribute URL>" from a gatherer's
 * metric, first mapping its attribute type through a fixed table. Those two builders differ only
 * in how they get the AgentMetric: one uses the static getAgentMetric factory and the other calls
 * the constructor. Both return null when the name is rejected as badly formed.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;

public class MetricNameUtils {

    /**
     * Replaces the ':' and '|' characters in the metric name with a substitute character ('%').
     * @param metric
     * @return the substituted name
     */
    public static String substituteMetricSeparatorChars(String metric) {
        String newMetric = null;
        // Each separator becomes '%', so "A|B:C" gives "A%B%C". The change cannot be undone,
        // because a '%' that was already in the name looks the same. A null metric throws
        // NullPointerException.
        newMetric = metric.replace(':', '%');
        newMetric = newMetric.replace('|', '%');
        return newMetric;
    }

    /**
     * Check if the incoming metric name contains metric separator chars (':' or '|').
     */
    public static boolean containsMetricSeparatorChars(String metric) {
        // Null counts as having no separators instead of throwing, unlike
        // substituteMetricSeparatorChars.
        if (metric == null) return false;
        if ((metric.indexOf(':') < 0) && (metric.indexOf('|') < 0)) {
            return false;
        }
        return true;
    }

    public static AgentMetric createCalledBackendMetric(BlameHandlingGatherer gatherer, String metricResource) {
        AgentMetric calledBackendAgentMetric = null;
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.setLength(0);
            buffer.append(metricResource);
            buffer.append("|Called ");
            String backendMetric = gatherer.getMetric().getAttributeURL();
            buffer.append(backendMetric);
            String calledBackendMetric = buffer.toString();

            // With metricResource "Frontends|App" and attribute URL "Backends|Db", the name is
            // "Frontends|App|Called Backends|Db". A BadlyFormedNameException from the factory is
            // swallowed, and null is returned.
            calledBackendAgentMetric = AgentMetric.getAgentMetric(calledBackendMetric, getAnalogousBackendMetricType(gatherer.getMetric().getAttributeType()));
        } catch (BadlyFormedNameException ex) {
            // do nothing
        }
        return calledBackendAgentMetric;
    }

    public static AgentMetric createTemporaryCalledBackendMetric(BlameHandlingGatherer gatherer, String metricResource) {
        AgentMetric calledBackendAgentMetric = null;
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.setLength(0);
            buffer.append(metricResource);
            buffer.append("|Called ");
            String backendMetric = gatherer.getMetric().getAttributeURL();
            buffer.append(backendMetric);
            String calledBackendMetric = buffer.toString();

            calledBackendAgentMetric = new AgentMetric(calledBackendMetric, getAnalogousBackendMetricType(gatherer.getMetric().getAttributeType()));
        } catch (BadlyFormedNameException ex) {
            // do nothing
        }
        return calledBackendAgentMetric;
    }

    private static int getAnalogousBackendMetricType(int inMetricType) {
        int metricType = inMetricType;   // unmapped types are returned unchanged
        // Each of the four mapped codes is the input plus 536870912 (1 << 29); for example, 1025
        // becomes 536871937. Any other type passes through unchanged.
        if (inMetricType == 1025) {
            metricType = 536871937;
        } else if (inMetricType == 8194) {
            metricType = 536879106;
        } else if (inMetricType == 257) {
            metricType = 536871169;
        } else if (inMetricType == 385) {
            metricType = 536871297;
        }
        return metricType;
    }

}
