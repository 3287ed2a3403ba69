/*
 * Hands metric metadata registration to one MetricRegistrar, built in the constructor and reused
 * for every call, and records each call's wall-clock time in milliseconds as a sustainability
 * metric.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.MetadataServiceAPI;
import com.ca.apm.agent.apmservices.client.metadata.register.MetricRegistrar;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.agent.IAgent;

import java.util.Collection;

/**
 * This class provides implementation of MetadataServiceAPI interface.
 */
public class MetadataService implements MetadataServiceAPI {

    private MetricRegistrar registrar;

    public MetadataService(IAgent iAgent, APMServicesConnection connection, String extensionName) {
        registrar = new MetricRegistrar(connection, iAgent, extensionName);
    }

    @Override
    public void registerMetric(Collection<MetricData> metricToRegister) {
        // The duration is recorded only when register returns normally; an exception skips the
        // putMetric call.
        long startTime = System.currentTimeMillis();
        registrar.register(metricToRegister);
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityRecorder.putMetric("|Metadata:Register Metric Average Response Time(ms)", totalTime);
    }
}
