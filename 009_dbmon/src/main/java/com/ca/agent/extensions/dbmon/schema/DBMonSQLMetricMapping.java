/*
 * Describes one SQL query run for metrics: its text, group, the plain and calculated metrics built
 * from its rows, an optional interval of its own, variables for the query and a timestamp column.
 * It also carries lastExecutionTime, so each instance holds state between runs as well as
 * configuration.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMonSQLMetricMapping {
	private String query;
	private String group;
	private List<DBMonMetrics> metrics = new ArrayList<DBMonMetrics>();
	private List<DBMonCalcMetrics> calculatedMetrics = new ArrayList<DBMonCalcMetrics>();
	/**
	 * Null when the query has no interval of its own; it is an Integer rather than an int, so
	 * unset can be told apart from 0.
	 */
	private Integer customIntervalSec;
	private Map<String, String> queryVariables;
	/**
	 * Starts at 0 until set, so a query that has never run reads as last run at time zero.
	 */
	private long lastExecutionTime;
	private String timestampColumn;

	public String getQuery() {
		return query;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public List<DBMonMetrics> getMetrics() {
		return metrics;
	}
	public void setMetrics(List<DBMonMetrics> metrics) {
		this.metrics = metrics;
	}
	public List<DBMonCalcMetrics> getCalculatedMetrics() {
		return calculatedMetrics;
	}
	public void setCalculatedMetrics(List<DBMonCalcMetrics> calculatedMetrics) {
		this.calculatedMetrics = calculatedMetrics;
	}
	public Integer getCustomIntervalSec() {
		return this.customIntervalSec;
	}

	public void setCustomIntervalSec(Integer query_interval) {
		this.customIntervalSec = query_interval;

	}
	
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}
	
	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public Map<String, String> getQueryVariables() {
		return queryVariables;
	}

	public void setQueryVariables(Map<String, String> queryVariables) {
		this.queryVariables = queryVariables;
	}

	public String getTimestampColumn() {
		return timestampColumn;
	}

	public void setTimestampColumn(String timestampColumn) {
		this.timestampColumn = timestampColumn;
	}
	
}
