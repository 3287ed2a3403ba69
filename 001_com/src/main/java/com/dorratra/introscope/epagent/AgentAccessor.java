/*
 * Adapts the EPAgent to the HttpAgentOps operations an HTTP server calls. Metric writes and trace
 * documents go to the EPAgent singleton, errors go to its feedback channel, and request traffic is
 * counted in four supportability recorders. createSupportabilityMetrics fills those recorder
 * fields, so it has to run before recordHit, startHttpRequest or endHttpRequest. startHttpRequest
 * and endHttpRequest move one shared concurrency counter up and down, so each start needs a
 * matching end to bring it back.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.HttpDataRecorder;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.IntAverageDataRecorder;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.MetricClampExceededException;
import com.dorratra.introscope.epagent.api.PerIntervalCounterDataRecorder;

/** This class is the EPAgent's implementation of HttpAgentOps.
    It serves as a constrained gateway for the HTTP server to access the Agent.
**/

public class AgentAccessor implements HttpAgentOps
{
	public AgentAccessor()
	{
	}
	
	public void createSupportabilityMetrics() throws IllegalConfigurationException
	{
        try
        {
            hitsTotal = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|HTTP Server:Hits Total");
            hitsPerInterval = DataRecorderFactory.createPerIntervalCounterDataRecorder("EPAgent|HTTP Server:Hits Per Interval");
            responseTime = DataRecorderFactory.createIntAverageDataRecorder("EPAgent|HTTP Server:Response Time (ms)");
            concurrentConnections =	DataRecorderFactory.createIntCounterDataRecorder("EPAgent|HTTP Server:Concurrency");
        }
        catch (IllegalMetricNameException e)
        {
            // A bad name for any of the four fixed metric names surfaces as a configuration error,
            // and any recorders created before it stay set.
            throw new IllegalConfigurationException(e);
        }
	}
	
	public void recordMetric(String dataPath, String type, String value) throws IllegalMetricNameException, IllegalMetricTypeException, IllegalValueException, MetricClampExceededException
	{
	    // The recorder found or created for the path and type is cast to HttpDataRecorder, and
	    // name, type and value errors propagate to the caller.
	    HttpDataRecorder  dr = (HttpDataRecorder)EPAgent.GetInstance().findOrCreateMetric(dataPath, type);
	    // When the recorder has no backing metric the value is not recorded, and the caller gets
	    // MetricClampExceededException instead.
	    if (dr.hasBackingMetric()) {
	        dr.recordValue(value);
	    } else {
	        throw new MetricClampExceededException();
	    }
	   
		return ;
	}
	
	/** 
	 * record a hit.
	 */
	public void recordHit(long time) {
		hitsTotal.add(1);
		hitsPerInterval.recordIncident();
		// One hit adds 1 to the total and one incident to the per-interval count, and the elapsed
		// time is narrowed from long to int for the average recorder.
		responseTime.recordDataPoint((int) time);
	}
	
	public void startHttpRequest() {
		concurrentConnections.add(1);
	}
	
	public void endHttpRequest() {
		concurrentConnections.subtract(1);
	}

    public String[] getHostProcessAgent() {
        try {
            // Any exception from the agent lookup or the triplet call yields null, so callers have
            // to handle a null result.
            return AgentShim.getAgent().IAgent_getHostProcessAgentTriplet();
        } catch (Exception ex) {
            return null;
        }
    }
	
	public void logError(String msg, Exception ex) {
		EPAgent.GetFeedback().error(EPAgent.kModule, msg, ex);
	}

	/**
	 * Parses a trace (event) document from an HTTP client as the network port parses its lines.
	 */
	public void recordTrace(String source, String data) {
		EPAgent.GetInstance().parseResults(source, data);
	}

	/**
	 * @return the last-update times of the metrics received, by metric name
	 */
	public java.util.Map<String, Long> getAllMetrics() {
		// Returns the static map object itself rather than a copy, so callers see its later
		// updates.
		return IStaleMetricsProcessor.allMetrics;
	}
    
	private IntCounterDataRecorder			hitsTotal;
	private PerIntervalCounterDataRecorder	hitsPerInterval;
	private IntAverageDataRecorder			responseTime;
	private IntCounterDataRecorder			concurrentConnections;
}
