/*
 * Collects metric requests into a pending batch, registers their metadata, then publishes them as
 * ingest records through MetricPublisher, synchronously or asynchronously. Each public send method
 * first appends converted entries to the shared batch field and then calls publishBatchMetrics,
 * which empties it after a successful publish. The single-request sends also record their total
 * time as a sustainability metric.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.MetadataServiceAPI;
import com.ca.apm.agent.apmservices.client.api.NASSServiceAPI;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.MetricDataService;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.nass.publisher.MetricPublisher;
import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecord;
import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecords;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NASSService implements NASSServiceAPI {

    private IModuleFeedbackChannel logger;
    private MetadataServiceAPI metadataServiceAPI;
    private String sourceName;
    private MetricDataService metricBatchService;
    private MetricPublisher metricPublisher;
    /**
     * Pending entries, filled by addMetricToBatch and emptied by publishBatchMetrics only after a
     * publish returns.
     */
    private Collection<MetricData> batch = new ArrayList<>();


    public NASSService(IAgent iAgent, APMServicesConnection connection, MetadataServiceAPI metadataServiceAPI, String extensionName) {
        logger = iAgent.IAgent_getModuleFeedback();
        String[] triplet = iAgent.IAgent_getHostProcessAgentTriplet();
        // For example, a host, process and agent triplet of h, p and a gives SuperDomain|h|p|a;
        // the array must hold at least three elements.
        sourceName = "SuperDomain" + "|" + triplet[0] + "|" + triplet[1] + "|" + triplet[2];
        this.metadataServiceAPI = metadataServiceAPI;
        metricBatchService = new MetricDataService(logger, sourceName);
        metricPublisher = new MetricPublisher(connection, logger, extensionName);
    }


    public void addMetricToBatch(MetricRequest metricRequest) {
        MetricData metricBatchEntry = metricBatchService.getMetricBatchEntry(metricRequest);
        batch.add(metricBatchEntry);
    }


    /**
     * Returns null when nothing is pending. Otherwise metadata for the whole batch is registered
     * first, then each entry's record gets its metric ID and joins one IngestRecords sent in a
     * single publish call. If registration or publishing throws, clear is skipped and the entries
     * remain for the next call.
     */
    public Integer publishBatchMetrics(boolean async) {
        Integer resultFuture = null;
        if (!batch.isEmpty()) {
            metadataServiceAPI.registerMetric(batch);
            IngestRecords recordBatch = new IngestRecords();
            for (MetricData entry : batch) {
                // The cast expects every metric record to be an IngestRecord; any other type
                // throws ClassCastException.
                IngestRecord record = (IngestRecord) entry.getMetricRecord();
                record.setId(entry.getMetricId());
                recordBatch.addRecord(record);
            }

            resultFuture = metricPublisher.publishMetricRecords(recordBatch, async);
            batch.clear();
        }

        return resultFuture;
    }


    @Override
    public Integer sendMetric(MetricRequest request) {
        long startTime = System.currentTimeMillis();
        addMetricToBatch(request);
        // Publishes at once, so any entries left over from an earlier failed publish go out in
        // this same request.
        Integer result = publishBatchMetrics(false);
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityRecorder.putMetric("|NASS:Register and Store Metric Average Total Time(ms)", totalTime);
        return result;
    }

    @Override
    public void sendMetricAsync(MetricRequest request) {
        long startTime = System.currentTimeMillis();
        addMetricToBatch(request);
        publishBatchMetrics(true);
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityRecorder.putMetric("|NASS:Async Register and Store Metric Average Total Time(ms)", totalTime);
    }

    @Override
    public Integer sendBatchMetric(List<MetricRequest> requestList) {
        for (MetricRequest metricRequest : requestList) {
            addMetricToBatch(metricRequest);
        }
        return publishBatchMetrics(false);
    }

    @Override
    public void sendBatchMetricAsync(List<MetricRequest> request) {
        for (MetricRequest metricRequest : request) {
            addMetricToBatch(metricRequest);
        }
        publishBatchMetrics(true);
    }
}
