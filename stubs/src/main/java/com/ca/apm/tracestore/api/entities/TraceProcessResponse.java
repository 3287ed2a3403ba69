/*
 * Stand-in for the trace store's answer to /tracestore/process
 * (com.ca.apm.tracestore.api.entities.TraceProcessResponse): the traces it could not store, each
 * with the trace id, an error code and a message. Filled by Gson.
 */
package com.ca.apm.tracestore.api.entities;

import com.ca.apm.tas.api.entities.OperationFailure;

import java.util.ArrayList;
import java.util.List;

public class TraceProcessResponse {

	private List<OperationFailure<String>> failedTraces = new ArrayList<OperationFailure<String>>();

	public List<OperationFailure<String>> getFailedTraces() {
		return failedTraces;
	}
}
