/*
 * Turns one AgentMetricData into a MetricData for publishing. It pairs a NASSMetric key with a
 * single-sample IngestRecord and a small metadata map. The host process name is fixed at
 * construction and combined with the agent name given on each call. A null AgentMetric yields
 * null, which callers must handle.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.metricbatch;

import com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricMetadata;
import com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model.NASSMetricValue;
import com.dorratra.introscope.agent.apmservices.client.nass.publisher.model.IngestRecord;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MetricDataService {
    private IModuleFeedbackChannel logger;

    private String hostProcessName;

    public  MetricDataService(IModuleFeedbackChannel logger, String hostProcessName){
        this.logger=logger;
        this.hostProcessName=hostProcessName;
    }

    /**
     * Returns null when the data has no AgentMetric; otherwise every field below is read from the
     * metric and its data value.
     */
    public MetricData getMetricBatchEntry(String agentName, AgentMetricData metricData) {
        AgentMetric metric = metricData.getAgentMetric();
        if (metric == null) {
            return null;
        }
        String attributePath = metric.getAgentMetricPrefix().toString();
        String attributeName = metric.getAttributeName();
        int metricType = metric.getAttributeType();
        long endTime = metricData.getDataValue().getStopTimestampInMillis();
        String value = metricData.getDataValue().getValueAsString();
        int interval = metricData.getFrequency().getPeriodInSeconds();
        // The source name joins hostProcessName and agentName with no separator, for example
        // "hostA" and "Agent1" give "hostAAgent1". The path is always prefix + ":" + name, so an
        // empty prefix gives ":name".
        NASSMetric metricToRegister = new NASSMetric(hostProcessName+ agentName, metricType, attributePath + ":" + attributeName);
        NASSMetricMetadata metadata = new NASSMetricMetadata();
        updateMetadata(metadata, attributeName, metricType, value);

        // A zero or negative stop timestamp is replaced by the current time, so the record always
        // has a positive end time.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        // NASSMetricValue converts the string value according to the metric type.
        Object val = NASSMetricValue.getMetricValue(metricType, value, logger);
        // The same converted value fills three positions with a count of 1L, so the record
        // describes one sample.
        IngestRecord record = new IngestRecord(null, interval, endTime, val, val, val, 1L);
        return new MetricData(metricToRegister, record, metadata);
    }
    /**
     * The value argument is not used. The map gets the bare attribute name, the type code as text,
     * a null unit and a fixed "APM" product.
     */
    private void updateMetadata(NASSMetricMetadata metadata, String attributeName, int type,  String value) {
        metadata.put("metric_name", attributeName);
        metadata.put("metric_type", String.valueOf(type));
        metadata.put("metric_unit", null);
        metadata.put("product","APM");
    }
}
