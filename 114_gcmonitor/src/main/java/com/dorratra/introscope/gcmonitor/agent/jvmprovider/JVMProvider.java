/*
 * Contract for JVM-specific GC metric sources: load information, publish values, destroy metrics.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

public interface JVMProvider {

    public void getGCInformation();
    
    public void publishMetricValues(boolean useCachedValues);
    
    public void destroyMetrics();
}
