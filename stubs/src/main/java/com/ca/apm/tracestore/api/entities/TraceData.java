/*
 * Stand-in for the trace store's trace entity (com.ca.apm.tracestore.api.entities.TraceData): one
 * trace as the services client posts it to the trace store; Gson writes its fields as JSON.
 */
package com.ca.apm.tracestore.api.entities;

import java.util.Map;

public class TraceData {

	private final String id;
	private final Map<String, Object> properties;

	public TraceData(String id, Map<String, Object> properties) {
		this.id = id;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
