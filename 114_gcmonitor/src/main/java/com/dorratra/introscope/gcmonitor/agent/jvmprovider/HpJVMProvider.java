/*
 * Implements JVMProvider with empty methods, so it gathers and publishes no GC metrics.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

public class HpJVMProvider implements JVMProvider {

    public void getGCInformation() {

    }

    public void publishMetricValues(boolean useCachedValues) {

    }

    public void destroyMetrics() {

    }
}
