/*
 * Describes one SQL trace query: its type, text, the result, sort and parameter field names, the
 * metric it belongs to, the trace definitions, an optional interval, a timestamp column, query
 * variables and extra details. The three build methods join the metric's value and one field name
 * into a dotted path, so setMetric must be called before any of them.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMonSQLTraceMapping {

	private String traceType;
	private String query;
	private String resultField;
	private String sortField;
	private String paramField;
	private DBMonMetrics metric;
	private List<DBMonTrace> traces = new ArrayList<DBMonTrace>();
	private Integer customIntervalSec;
	private String timestampColumn;
	/**
	 * Starts at 0 until the first setLastExecutionTime call.
	 */
	private long lastExecutionTime;
	private Map<String, String> queryVariables;
	/**
	 * Public and null until set, unlike traces, which starts as an empty list.
	 */
	public Map<String, Object> traceDetails;

	
	public String getTraceType() {
		return traceType;
	}
	
	public void setTraceType(String traceType) {
		this.traceType = traceType;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getResultField() {
		return resultField;
	}
	
	public void setResultField(String resultField) {
		this.resultField = resultField;
	}
	
	public DBMonMetrics getMetric() {
		return metric;
	}
	
	public void setMetric(DBMonMetrics metric) {
		this.metric = metric;
	}

	public List<DBMonTrace> getTraces() {
		return traces;
	}

	public void setTraces(List<DBMonTrace> traces) {
		this.traces = traces;
	}
	
	public Integer getCustomIntervalSec() {
		return customIntervalSec;
	}

	public void setCustomIntervalSec(Integer customIntervalSec) {
		this.customIntervalSec = customIntervalSec;
	}

	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;

	}

	public String getTimestampColumn() {
		return timestampColumn;
	}

	public void setTimestampColumn(String timestampColumn) {
		this.timestampColumn = timestampColumn;
	}
	
	public Map<String, Object> getTraceDetails() {
		return traceDetails;
	}

	public void setTraceDetails(Map<String, Object> traceDetails) {
		this.traceDetails = traceDetails;
	}
	
	public String getSortField() {
		return sortField;
	}
	
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * With a metric value of "m" and a resultField of "r", this returns "m.r". A null metric
	 * throws NullPointerException. A null field name gives "m.null", because string concatenation
	 * prints null.
	 */
	public String buildResultPath() {
		return this.getMetric().getMetricValue() + "." + this.getResultField();
	}

	/**
	 * Same pattern as buildResultPath, using sortField, e.g. "m.s".
	 */
	public String buildSortPath() {
		return this.getMetric().getMetricValue() + "." + this.getSortField();
	}

	public String buildParamPath() {
		return this.getMetric().getMetricValue() + "." + this.getParamField();
	}

	public Map<String, String> getQueryVariables() {
		return queryVariables;
	}

	public void setQueryVariables(Map<String, String> queryVariables) {
		this.queryVariables = queryVariables;
	}

	public String getParamField() {
		return paramField;
	}

	public void setParamField(String paramField) {
		this.paramField = paramField;
	}
}
