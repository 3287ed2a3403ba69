package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One metric of a query mapping in the schema JSON: its name parts (literal text or JSON paths
 * into the result set), its type and the JSON path of its value.
 */
public class DBMonMetrics {

	private List<DBMonMetricPath> metricPath = new ArrayList<DBMonMetricPath>();
	private String metricType;
	private String metricValue;

	public List<DBMonMetricPath> getMetricPath() {
		return metricPath;
	}

	public void setMetricPath(List<DBMonMetricPath> metricPath) {
		this.metricPath = metricPath;
	}

	public String getMetricType() {
		return metricType;
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}

	public String getMetricValue() {
		return metricValue;
	}

	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
}
