/*
 * Bundles a metric, its record and its metadata, plus an id that is set after construction, and
 * turns the record into an IngestRecord stamped with that id.
 */
package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecord;

/**
 * Model Class
 * 
 */
public class MetricData {

	/**
	 * metric
	 */
	private NASSMetric metric;
	/**
	 * metricRecord
	 */
	private NASSMetricRecord metricRecord;
	/**
	 * metricMetadata
	 */
	private NASSMetricMetadata metricMetadata;
	/**
	 * metricId
	 */
	private String metricId;

	/**
	 * Constructor
	 * @param metric
	 * @param metricRecord
	 * @param metricMetadata
	 */
	public MetricData(NASSMetric metric, NASSMetricRecord metricRecord,
			NASSMetricMetadata metricMetadata) {
		super();
		this.metric = metric;
		this.metricRecord = metricRecord;
		this.metricMetadata = metricMetadata;
	}

	/**
	 * Get metric
	 * @return metric
	 */
	public NASSMetric getMetric() {
		return metric;
	}

	/**
	 * Convert to IngestRecord
	 * @return IngestRecord
	 */
	public IngestRecord toIngestRecord() {
		// Reads metricId at call time, so call setMetricId first; until then the id passed is
		// null. Interval, end time, min, max, value and count all come from the record.
		return new IngestRecord(metricId, metricRecord.getInterval(),
				metricRecord.getEndTime(), metricRecord.getMinValue(),
				metricRecord.getMaxValue(), metricRecord.getValue(),
				metricRecord.getCount());
	}

	public NASSMetricRecord getMetricRecord() {
		return metricRecord;
	}

	public NASSMetricMetadata getMetricMetadata() {
		return metricMetadata;
	}

	public String getMetricId() {
		return metricId;
	}

	/**
	 * The constructor leaves the id null, so this is the only way to give it a value.
	 */
	public void setMetricId(String metricId) {
		this.metricId = metricId;
	}

}
