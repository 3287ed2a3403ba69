/*
 * Contract for handing a list of TraceData records to a trace store.
 */
package com.ca.apm.agent.apmservices.client.api;

import com.ca.apm.tracestore.api.entities.TraceData;

import java.util.List;

public interface TracestoreServiceAPI {

    void processTrace(List<TraceData> traces);
    
}
