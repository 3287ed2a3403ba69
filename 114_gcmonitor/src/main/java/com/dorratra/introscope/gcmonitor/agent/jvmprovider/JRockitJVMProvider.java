/*
 * Implements JVMProvider with empty bodies, so nothing is gathered, published or destroyed.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

public class JRockitJVMProvider implements JVMProvider {

    public void getGCInformation() {
        
    }

    public void publishMetricValues(boolean useCachedValues) {
    	
    }

    public void destroyMetrics() {
    	
    }
}
