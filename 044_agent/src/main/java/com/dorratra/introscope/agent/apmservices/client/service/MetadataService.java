/*
 * Wraps a MetricRegistrar and times each registration, reporting the duration as a sustainability
 * counter. registerAgentMetric returns only after the registrar does, so the timer covers the
 * whole registration.
 */
package com.dorratra.introscope.agent.apmservices.client.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.apmservices.client.api.MetadataServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.metadata.register.MetricRegistrar;
import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.spec.metric.AgentMetricData;

import java.util.Collection;

public class MetadataService implements MetadataServiceAPI {

    private MetricRegistrar registrar;

    public MetadataService(IAgent iAgent, APMServicesConnection connection, String extensionName) {
        this.registrar = new MetricRegistrar(connection, iAgent, extensionName);
    }

    @Override
    public void registerAgentMetric(String hostAgentProcessName, Collection<AgentMetricData> metricToRegister,
            boolean firstTimeSlice, String bridgeAppName) {
        // If register throws, no time is reported and the exception passes to the caller.
        long startTime = System.currentTimeMillis();
        registrar.register(hostAgentProcessName, metricToRegister, firstTimeSlice, bridgeAppName);
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityMetricReporter.reportLongCounter(
                "Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Register Metric Average Response Time(ms)", totalTime);
    }
}
