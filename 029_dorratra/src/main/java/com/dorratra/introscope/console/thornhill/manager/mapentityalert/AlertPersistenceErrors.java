/*
 * Collects alert persistence errors of both kinds in insertion order and formats them as one
 * indented block; clear() empties the list so the same instance can be reused.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;

import java.util.ArrayList;
import java.util.List;

public class AlertPersistenceErrors {
    private List<AAlertPersistenceError>   fErrors;
    
    public AlertPersistenceErrors() {
        super();
        fErrors = new ArrayList<AAlertPersistenceError>();
    }
    
    /**
     * Records an error against one metric and its category rather than against a whole map entity.
     */
    public void addContributingAlertError(String metricName, MapEntityMetricGroupingDescriptor.MetricCategory metricCategory, String errorMessage) {
        fErrors.add(new ContributingAlertPersistenceError(metricName, metricCategory, errorMessage));
    }
    
    public void addAlertError(String mapEntityName, String errorMessage) {
        fErrors.add(new AlertPersistenceError(mapEntityName, errorMessage));
    }

    public int getCount() {
        return fErrors.size();
    }

    public void clear() {
        fErrors.clear();
    }

    /**
     * Each entry is indented six spaces and a newline goes only between entries: errors "a: x" and
     * "b: y" give "      a: x\n      b: y", and an empty list gives "".
     */
    @Override
    public String toString() {
        StringBuffer errors = new StringBuffer();

        for (AAlertPersistenceError error : fErrors) {
            if (errors.length() > 0) {
                errors.append("\n");
            }

            errors.append("      ");
            errors.append(error.toString());
        }

        return errors.toString();
    }
}
