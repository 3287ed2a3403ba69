/*
 * A metric record for publishing that adds a string id to the interval, time, min, max, value and
 * count it inherits from NASSMetricRecord.
 */
package com.ca.apm.agent.apmservices.client.nass.publisher.model;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricRecord;

public class IngestRecord extends NASSMetricRecord {
	private String id;

	/**
	 * Every field except id goes to the superclass, and the toString below reads those inherited
	 * fields directly.
	 */
	public IngestRecord(String id, int interval, int endTime, Object minValue, Object maxValue, Object value, long count) {
		super(interval, endTime, minValue, maxValue, value, count);
		this.id = id;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "IngestRecord [id=" + id + ", interval=" + interval + ", endTime=" + endTime + ", minValue=" + minValue + ", maxValue=" + maxValue + ", value=" + value + ", count=" + count + "]";
	}

}
