package com.ca.apm.agent.apmservices.client.nass.metricbatch;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricDataType;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricMetadata;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricValue;
import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecord;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Generates MetricBatchEntry
 * 
 */

public class MetricDataService {

	/**
	 * IModuleFeedbackChannel
	 */
	private IModuleFeedbackChannel logger;
	/**
	 * source name
	 */
	private String sourceName;


/**
 * Constructor
 * @param logger
 * @param sourceName
 */
	public MetricDataService(IModuleFeedbackChannel logger ,String sourceName) {
		this.logger = logger;
		this.sourceName = sourceName;
	}

	/**
	 * Method to Fill in entries into MetricBatchEntry
	 * 
	 * @param metricRequest
	 * @return MetricData
	 */
	public MetricData getMetricBatchEntry(MetricRequest metricRequest) {
		String type = metricRequest.getType();
		String attributeName = metricRequest.getAttributeName();
		int endTime = metricRequest.getEndTime();
		String value = metricRequest.getValue();
		int interval = metricRequest.getInterval();
		
		// Types with no mapping fall back to 2, and an error is logged.
		int metricType =  NASSMetricDataType.getMetricType(type, logger);
		
		NASSMetric metricToRegister = new NASSMetric(sourceName,metricType,attributeName);
		NASSMetricMetadata metadata = new NASSMetricMetadata();
		updateMetadata(metadata, attributeName, type, value);
		
		// Zero or negative end times become the current time in whole seconds, e.g. 1700000000123
		// ms gives 1700000000.
		if(endTime<=0){
			endTime = (int) (System.currentTimeMillis() /1000L);	
		}
		// The value is a Double unless the type is a string type or the text does not parse.
		Object val = NASSMetricValue.getMetricValue(type, value, logger);
		// One sample, so the value fills min, max and current and the count is 1. The id stays
		// null here.
		IngestRecord record = new IngestRecord(null,interval,endTime,val,val,val,1l);
		return new MetricData(metricToRegister, record, metadata);
	}

	/**
	 * Method to update MetricBatchEntry Metadata
	 * @param metadata
	 * @param attributeName
	 * @param type
	 * @param value
	 */
	private void updateMetadata(NASSMetricMetadata metadata, String attributeName,
			String type, String value) {
		// The key names are fixed, product is always APM, and a request carries no unit.
		metadata.put("metric_name", attributeName);
		metadata.put("metric_type", type);
		metadata.put("metric_unit", null);
		metadata.put("product", "APM");
	}
	
	
}
