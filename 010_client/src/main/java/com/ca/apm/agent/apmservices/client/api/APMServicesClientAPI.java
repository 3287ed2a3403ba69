package com.ca.apm.agent.apmservices.client.api;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityEvent;
import com.ca.apm.tracestore.api.entities.TraceData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Standard API implemented by APMServicesClients to communicate with the APM Services
 * (NASS, Metadata, TAS, Tracestore and Jarvis).
 */
public interface APMServicesClientAPI {
    
    /** 
     * Sends a Metric to APM Services NASS Service. 
     *
     * @param metric the APM Services metric to POST.
     * @return Integer the HTTP response code.
     */
    Integer sendMetric(MetricRequest metric);
    
    
    /**
     * Asynchronously Sends a Metric to APM Services NASS Service
     * 
     * @param metric the APM Services metric to POST.
     * 
     */
    void sendMetricAsync(MetricRequest metric);
    

    /**
     * Sends collection of Metrics to APM Services NASS service. 
     * @param metricRequests list of MetricRequests
     * @return HTTP response code
     */
    Integer sendBatchMetric(List<MetricRequest> metricRequests);

    
    /**
     * Sends collection of Metrics asynchronously to APM Services NASS service. 
     * @param metricRequests list of MetricRequests
     */
    void sendBatchMetricAsync(List<MetricRequest> metricRequests);
    
    /**
     * Mirrors MetadataServiceAPI.registerMetric; records given here are the MetricData whose ids
     * MetricRegistrar.register fills in.
     */
    void registerMetric(Collection<MetricData> metricRequests);

    /**
     * Mirrors TASServiceAPI; neither graph call takes input or returns a result.
     */
    void storeGraph();

    void configureGraph();

    /**
     * Mirrors TracestoreServiceAPI.processTrace.
     */
    void processTrace(List<TraceData> traces);

    /**
     * This and the next three methods mirror JarvisServiceAPI, except that pushToESIndexAsync is
     * not exposed here.
     */
    void processEvent(Collection<Map<String, String>> eventsList);

    void processAlarm(Collection<Map<String, String>> alarmsList);

    void processSustainabilityEventsAsync(Collection<SustainabilityEvent> events);
    
    void processSustainabilityEventAsync(SustainabilityEvent event);

}
