/*
 * Facade for the APM services client: each interface method forwards to one of five service
 * objects built in the constructor, with no logic of its own. All five share a single
 * APMServicesConnection created from the agent. The NASS service also receives the metadata
 * service instance. The constructor starts sustainability reporting for ordinary extensions.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.APMServicesClientAPI;
import com.ca.apm.agent.apmservices.client.api.JarvisServiceAPI;
import com.ca.apm.agent.apmservices.client.api.MetadataServiceAPI;
import com.ca.apm.agent.apmservices.client.api.NASSServiceAPI;
import com.ca.apm.agent.apmservices.client.api.TASServiceAPI;
import com.ca.apm.agent.apmservices.client.api.TracestoreServiceAPI;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.sustainability.APMServicesSustainability;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityEvent;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.ca.apm.tracestore.api.entities.TraceData;
import com.dorratra.introscope.agent.IAgent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class APMServicesClientAPIService implements APMServicesClientAPI {

    /**
     * One instance is shared by every service below; none creates its own.
     */
    private APMServicesConnection connection;
    private MetadataServiceAPI metadataServiceAPI;
    private NASSServiceAPI nassServiceAPI;
    private TASServiceAPI tasServiceAPI;
    private TracestoreServiceAPI tracestoreServiceAPI;
    private JarvisServiceAPI jarvisServiceAPI;
    private String extensionName;


    public APMServicesClientAPIService(IAgent agent, String extensionName) {
        // Created first because every service constructor takes it.
        this.connection = new APMServicesConnection(agent);
        this.metadataServiceAPI = new MetadataService(agent, connection, extensionName);
        // Built after the metadata service because it takes that instance as a dependency.
        this.nassServiceAPI = new NASSService(agent, connection, metadataServiceAPI, extensionName);
        this.tasServiceAPI = new TASService(agent, connection);
        this.tracestoreServiceAPI = new TracestoreService(agent, connection);
        this.jarvisServiceAPI = new JarvisService(agent, connection, extensionName);
        this.extensionName = extensionName;
        // Initialization is skipped for the sustainability extension itself and for the name
        // "dummy agent". extensionName must not be null, because the second check calls equals on
        // it.
        if (!"APMServicesSustainability".equals(extensionName) &&
                !extensionName.equals("dummy agent")) {
            APMServicesSustainability.init(agent);
        }
    }

    @Override
    public Integer sendMetric(MetricRequest metricRequest) {
        return nassServiceAPI.sendMetric(metricRequest);
    }

    @Override
    public void sendMetricAsync(MetricRequest request) {
        nassServiceAPI.sendMetricAsync(request);
    }

    @Override
    public Integer sendBatchMetric(List<MetricRequest> metricRequestList) {
        return nassServiceAPI.sendBatchMetric(metricRequestList);
    }

    @Override
    public void sendBatchMetricAsync(List<MetricRequest> request) {
        nassServiceAPI.sendBatchMetricAsync(request);
    }

    @Override
    public void registerMetric(Collection<MetricData> metricToRegister) {
        metadataServiceAPI.registerMetric(metricToRegister);
    }

    @Override
    public void storeGraph() {
        tasServiceAPI.storeGraph();
    }

    @Override
    public void configureGraph() {
        tasServiceAPI.configureGraph();
    }

    @Override
    public void processTrace(List<TraceData> traceData) {
        tracestoreServiceAPI.processTrace(traceData);
    }

    @Override
    public void processEvent(Collection<Map<String, String>> events) {
        jarvisServiceAPI.processEvent(events);
    }

    @Override
    public void processAlarm(Collection<Map<String, String>> alarms) {
        jarvisServiceAPI.processAlarm(alarms);
    }

    @Override
    public void processSustainabilityEventsAsync(Collection<SustainabilityEvent> events) {
        jarvisServiceAPI.processSustainabilityEventsAsync(events);
    }

    @Override
    public void processSustainabilityEventAsync(SustainabilityEvent event) {
        jarvisServiceAPI.processSustainabilityEventAsync(event);
    }
}
