/*
 * Persistence error for a single metric within a map entity's metric grouping, naming both the
 * metric and its MetricCategory.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;

public class ContributingAlertPersistenceError extends AAlertPersistenceError {
    private String         fMetricName;
    private MapEntityMetricGroupingDescriptor.MetricCategory fMetricCategory;
    
    public ContributingAlertPersistenceError(String metricName,
                                             MapEntityMetricGroupingDescriptor.MetricCategory metricCategory,
                                             String errorMessage) {
        super(errorMessage);
        fMetricName = metricName;
        fMetricCategory = metricCategory;
    }


    /**
     * Formats as name, category in parentheses, then the message: metric "Calls" in category C
     * with message "bad" gives "Calls (C): bad"; null fields print as "null".
     */
    @Override public String toString() {
        return fMetricName + " (" + fMetricCategory + "): " + fErrorMessage;
    }

}
