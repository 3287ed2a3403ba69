/*
 * Pairs a metric id with the interval, end time, min, max, value and count held in
 * NASSMetricRecord, one record per value to ingest. The id can be changed through its setter.
 * toString reads the superclass fields directly, so it depends on them staying visible to
 * subclasses.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.publisher.model;

import com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model.NASSMetricRecord;

public class IngestRecord extends NASSMetricRecord{

	private String id;

	public IngestRecord(String id, int interval, long endTime, Object minValue, Object maxValue, Object value, long count){
		super(interval, endTime, minValue, maxValue, value, count);
		this.id = id;

	}

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	@Override
	public String toString(){
		return "IngestRecord [id=" + id + ", interval=" + interval + ", endTime=" + endTime + ", minValue="
				+ minValue + ", maxValue=" + maxValue + ", value=" + value + ", count=" + count + "]";
	}

}
