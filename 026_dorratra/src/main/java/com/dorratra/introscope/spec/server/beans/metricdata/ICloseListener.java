/*
 * Declares a callback that is handed the AsyncMetricDataResultSet that is closing.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

public interface ICloseListener {
    void closing(AsyncMetricDataResultSet set);
}
