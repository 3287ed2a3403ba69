package com.dorratra.introscope.agent.transactiontrace;

import java.util.Map;

/**
 * Simple generic input provider to allow correlation header to be
 * discerned 
 * 
 */
public interface ICorrelationParameterProvider
{

	/**
	 * Return all correlation headers as a map
	 * @return A map of correlation headers
	 */
	public Map<String, String> getCorrelationParameterMap();

	/**
	 * Get a single correlation parameters
	 * 
	 * @param headerName The header name
	 * @return The header value
	 */
	public String  getCorrelationParameter(String headerName);
}
