/*
 * Receives alert data query results and passes the value of each update to the location map alert
 * table, keyed by the attribute name given at construction.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alerts;

import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapAlertMetricTableModel;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;

/**
 * The callback for the alert data query. Responsible for
 * processing incoming alert data updates.
 */

public class AlertDataNotification extends AMetricDataNotification {

    private final String fAttributeName;
    private final LocMapAlertMetricTableModel fTableModel;

    public AlertDataNotification(String attributeName, LocMapAlertMetricTableModel table) {
        fAttributeName = attributeName;
        fTableModel = table;
    }


    /**
     * Only the first metric in the result set is read, and its value is passed on as a string; a
     * result set with no metric names leaves the table unchanged.
     */
    public void handleData(ITimeslicedResultSet incomingData) {
        Metric[] names = incomingData.getMetricNames();
        if (names.length >= 1) {
            IMetricDataValue alertValue = incomingData.getValue(names[0]);
            fTableModel.updateAlert(fAttributeName, alertValue.getValueAsString());
        }
    }
}
