/*
 * Declares a metric that can publish itself and report its value as text or as a long.
 */
package com.dorratra.introscope.gcmonitor.metric;

public interface Metric {

    void publish(boolean reset);

    String getValue();

    long getLongValue();
}
