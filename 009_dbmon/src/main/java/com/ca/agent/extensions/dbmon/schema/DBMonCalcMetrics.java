/*
 * Holds one calculated-metric definition: the metric path segments, a metric type, a calculation
 * string and the list of input values it draws on. Both lists start empty, so the getters return
 * an empty list rather than null until a setter replaces the list.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;

public class DBMonCalcMetrics {
	private List<DBMonMetricPath> metricPath = new ArrayList<DBMonMetricPath>();
	private String metricType;
	private String 	calculation;
	private List<DBMonCalcValues> values = new ArrayList<DBMonCalcValues>();
	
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
	
	public String getCalculation() {
		return calculation;
	}
	
	public void setCalculation(String calculation) {
		this.calculation = calculation;
	}
	
	public List<DBMonCalcValues> getValues() {
		return values;
	}
	
	public void setValues(List<DBMonCalcValues> values) {
		this.values = values;
	}
}
