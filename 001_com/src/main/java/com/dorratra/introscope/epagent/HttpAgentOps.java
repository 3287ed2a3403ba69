/*
 * Declares the operations an HTTP-facing agent offers: creating supportability metrics, recording
 * a metric from type, name and value strings, bracketing each HTTP request with start and end
 * calls, recording a hit at an end time, and logging errors and traces.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.MetricClampExceededException;

public interface HttpAgentOps
{
	static final String kPrefsKey2       = "com.dorratra.introscope.epagent.properties";

	void createSupportabilityMetrics() throws IllegalConfigurationException;
	
	/**
	 * All three arguments arrive as strings; the declared exceptions let an implementation reject
	 * a bad name, type or value, or refuse a metric once a clamp is exceeded.
	 */
	void recordMetric(String type, String name, String value)  throws IllegalMetricNameException, IllegalMetricTypeException, IllegalValueException,
		MetricClampExceededException;
		
	void startHttpRequest();
	
	void endHttpRequest();
	
	void recordHit(long endTime);
	
	String[] getHostProcessAgent();
	
	void logError(String message, Exception ex);

	void recordTrace(String source, String data);
}
