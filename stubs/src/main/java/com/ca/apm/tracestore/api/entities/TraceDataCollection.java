/*
 * Stand-in for the trace store's request body (com.ca.apm.tracestore.api.entities.TraceDataCollection):
 * the traces of one /tracestore/process call.
 */
package com.ca.apm.tracestore.api.entities;

import java.util.List;

public class TraceDataCollection {

	private final List<TraceData> traces;

	public TraceDataCollection(List<TraceData> traces) {
		this.traces = traces;
	}

	public List<TraceData> getTraces() {
		return traces;
	}
}
